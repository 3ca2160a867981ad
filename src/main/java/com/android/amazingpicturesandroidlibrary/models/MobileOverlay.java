/*
 * Holds one overlay record, filled either from the child elements of an XML DOM node or from a
 * Parcel, and read back through getters and setters. The XML constructor fills only seven fields.
 * The cache locations, alarm flag and the two keys get values only through setters or a Parcel.
 * readParcel and writeToParcel must keep the same field order, because a Parcel carries no field
 * names.
 */
package com.android.amazingpicturesandroidlibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileOverlay implements Parcelable
{	
	private String mHurl = "";
	private String mOverlayGuid = "";
	private int mId = 0;
	private String mPrice = "";
	private String mTimeLimit = "";
	private String mVurl = "";
	
	/**
	 * Not set by the XML constructor; these stay empty until a setter or a Parcel fills them.
	 */
	private String mHCacheLocation = "";
	private String mVCacheLocation = "";
	
	/**
	 * Like the two keys below, this int is 0 unless a setter or a Parcel sets it.
	 */
	private int mAlarmSet = 0;
	
	private int mVerticalKey = 0;
	private int mHorizontalKey = 0;
	
	private String mPickUpURL = "";
	
	
	public MobileOverlay() 
	{
		
	}
	
	public MobileOverlay( Parcel in )
	{
		readParcel( in );
	}
	
	/**
	 * Walks only the direct children of node and matches each child's name to one of seven keys,
	 * ignoring case. Any other child, such as a whitespace text node named "#text", is skipped. If
	 * an element appears twice, the later one wins. An element with no children gets a default:
	 * "none" for URLs and the guid, "0" for price and time limit, and 0 for the id.
	 */
	public MobileOverlay( Node node )
	{
		NodeList list = node.getChildNodes();
		for ( int index = 0; index < list.getLength(); index++ )
		{
			Node keyNode = list.item(index);
			
			String key = keyNode.getNodeName();
			
			if ( key.equalsIgnoreCase("HURL") )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					// Only the first child's value is taken; for <HURL>abc</HURL> that is the text
					// node "abc".
					mHurl = keyNode.getFirstChild().getNodeValue();
				}
				else
				{
					mHurl = "none";
				}
			}
			else if ( key.equalsIgnoreCase( "OverlayGuid" ) )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					mOverlayGuid = keyNode.getFirstChild().getNodeValue();
				}
				else
				{
					mOverlayGuid = "none";
				}
			}
			else if ( key.equalsIgnoreCase( "OverlayID" ) )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					// The text must be a plain decimal integer: "12" gives 12, while "12 " or ""
					// throws NumberFormatException out of the constructor.
					mId = Integer.parseInt( keyNode.getFirstChild().getNodeValue() );
				}
				else
				{
					mId = 0;
				}
			}
			else if ( key.equalsIgnoreCase( "Price" ) )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					mPrice = keyNode.getFirstChild().getNodeValue();
				}
				else
				{
					mPrice = "0";
				}
			}
			else if ( key.equalsIgnoreCase( "TimeLimit" ) )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					mTimeLimit = keyNode.getFirstChild().getNodeValue();
				}
				else
				{
					mTimeLimit = "0";
				}
			}
			else if ( key.equalsIgnoreCase( "VURL" ) )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					mVurl = keyNode.getFirstChild().getNodeValue();
				}
				else
				{
					mVurl = "none";
				}
			}
			else if ( key.equalsIgnoreCase( "PickURL" ) )
			{
				if ( keyNode.getChildNodes().getLength() > 0 )
				{
					mPickUpURL = keyNode.getFirstChild().getNodeValue();
				}
				else
				{
					mPickUpURL = "none";
				}
			}
		}
	}

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * Reads the 12 values in exactly the order writeToParcel writes them, mixing strings and ints.
	 * Changing one side without the other shifts every later field.
	 */
	private void readParcel( Parcel in )
	{
		mHurl = in.readString();
		mOverlayGuid = in.readString();
		mId = in.readInt();
		mPrice = in.readString();
		mTimeLimit = in.readString();
		mVurl = in.readString();
		mHCacheLocation = in.readString();
		mVCacheLocation = in.readString();
		mAlarmSet = in.readInt();
		mVerticalKey = in.readInt();
		mHorizontalKey = in.readInt();
		mPickUpURL = in.readString();
	}

	/**
	 * flags is ignored; all 12 fields are written, including those the XML constructor never sets.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags ) 
	{
		dest.writeString(mHurl);
		dest.writeString(mOverlayGuid);
		dest.writeInt(mId);
		dest.writeString(mPrice);
		dest.writeString(mTimeLimit);
		dest.writeString(mVurl);
		dest.writeString(mHCacheLocation);
		dest.writeString(mVCacheLocation);
		dest.writeInt(mAlarmSet);
		dest.writeInt(mVerticalKey);
		dest.writeInt(mHorizontalKey);
		dest.writeString(mPickUpURL);
	}
	
	/**
	 * The Android framework uses this static creator to rebuild instances; it delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator< MobileOverlay > CREATOR = new Parcelable.Creator< MobileOverlay >()
	{
		
		@Override
		public MobileOverlay createFromParcel( Parcel in )
		{
			return new MobileOverlay( in	);
		}

		@Override
		public MobileOverlay[] newArray( int size )
		{
			return new MobileOverlay[size];
		}
		
	};

	public String getHurl() 
	{
		return mHurl;
	}

	public void setHurl( String hurl ) 
	{
		this.mHurl = hurl;
	}

	public String getOverlayGuid() 
	{
		return mOverlayGuid;
	}

	public void setOverlayGuid( String overlayGuid ) 
	{
		this.mOverlayGuid = overlayGuid;
	}

	public int getId() 
	{
		return mId;
	}

	public void setId( int id ) 
	{
		this.mId = id;
	}

	public String getPrice() 
	{
		return mPrice;
	}

	public void setPrice( String price ) 
	{
		this.mPrice = price;
	}

	public String getTimeLimit() 
	{
		return mTimeLimit;
	}

	public void setTimeLimit( String timeLimit ) 
	{
		this.mTimeLimit = timeLimit;
	}

	public String getVurl() 
	{
		return mVurl;
	}

	public void setVurl( String vurl ) 
	{
		this.mVurl = vurl;
	}

	public String getHCacheLocation() 
	{
		return mHCacheLocation;
	}

	public void setHCacheLocation( String horizontalCacheLocation ) 
	{
		this.mHCacheLocation = horizontalCacheLocation;
	}

	public String getVCacheLocation() 
	{
		return mVCacheLocation;
	}

	public void setVCacheLocation( String verticalCacheLocation ) 
	{
		this.mVCacheLocation = verticalCacheLocation;
	}

	public int getAlarmSet() 
	{
		return mAlarmSet;
	}

	public void setAlarmSet( int alarmSet ) 
	{
		this.mAlarmSet = alarmSet;
	}

	public int getVerticalKey() 
	{
		return mVerticalKey;
	}

	public void setVerticalKey( int verticalKey ) 
	{
		this.mVerticalKey = verticalKey;
	}

	public int getHorizontalKey() 
	{
		return mHorizontalKey;
	}

	public void setHorizontalKey( int horizontalKey ) 
	{
		this.mHorizontalKey = horizontalKey;
	}

	/**
	 * There is no setter, so this value comes only from the XML "PickURL" element or from a
	 * Parcel.
	 */
	public String getPickUpURL() 
	{
		return mPickUpURL;
	}
}
