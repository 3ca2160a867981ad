// Stand-in for the pictures of the app's picture host and border picture host: solid-colour photo JPEGs and
// border PNGs (opaque frame, transparent middle), drawn with java.awt and kept once made.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Pictures {

    private static final Map<String, byte[]> sMade = new ConcurrentHashMap<>();

    private Pictures() {
    }

    static byte[] jpeg(int rgb, int width, int height) throws IOException {
        String key = "jpg" + rgb + "x" + width + "x" + height;
        byte[] made = sMade.get(key);
        if (made == null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, width, height);
            g.dispose();
            made = encode(image, "jpg");
            sMade.put(key, made);
        }
        return made;
    }

    static byte[] framePng(int rgb, int width, int height) throws IOException {
        String key = "png" + rgb + "x" + width + "x" + height;
        byte[] made = sMade.get(key);
        if (made == null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, width, height);
            int frame = Math.min(width, height) / 10;
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(frame, frame, width - 2 * frame, height - 2 * frame);
            g.dispose();
            made = encode(image, "png");
            sMade.put(key, made);
        }
        return made;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
