// Stand-in for the device's camera: a shadow of android.hardware.Camera that keeps ShadowCamera's cameras,
// preview and release, and whose takePicture hands the jpeg callback a real JPEG frame, as a sensor gives it
// (wider than tall): its left half FRAME_LEFT, its right half FRAME_RIGHT. Use it with @Config(shadows = ...).
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    public static final int FRAME_LEFT = 0xFFE07020;
    public static final int FRAME_RIGHT = 0xFF20C0E0;

    @RealObject
    private Camera mCamera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Runs callbacks at once without a preview; real Camera needs preview and calls back
        // later.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            // no raw buffer was given, so the raw callback gets no data
            raw.onPictureTaken(null, mCamera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(frame(), mCamera);
        }
    }

    private static byte[] frame() {
        Bitmap bitmap = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(FRAME_LEFT);
        Paint paint = new Paint();
        paint.setColor(FRAME_RIGHT);
        new Canvas(bitmap).drawRect(FRAME_WIDTH / 2f, 0, FRAME_WIDTH, FRAME_HEIGHT, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
