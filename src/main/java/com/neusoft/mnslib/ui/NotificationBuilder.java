/*
 * Turns a pushed text payload into a launch intent, then draws the notification screen from that
 * intent's extras. intentFromPayload finds the <p> block and reads the numeric <t> category. It
 * picks the builder class mapped to that category and matches the builder's regex, storing each
 * capture group as an extra named by getFields. Later create rebuilds the builder bound to the
 * displaying activity, whose build fills the title and image area. downloadImgToCache writes the
 * image to a private file that getBitmapFromCache reads back, so the download must happen before
 * buildImageArea for an image to appear.
 */
package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.neusoft.mnslib.MNSNotificationIntent;
import com.neusoft.mnslib.util.EscapeUtilities;
import com.neusoft.mnslib.util.FlushedInputStream;
import com.neusoft.mnslib.util.MNSLog;
import com.neusoft.mnslib.util.ResourceId;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class NotificationBuilder
{
	protected static final String LOG_TAG = NotificationBuilder.class.getSimpleName();
	// Categories
	private static final Map< Integer, Class< ? extends NotificationBuilder>> CATEGORY_BUILDER_MAP;
	static
	{
		Map< Integer, Class< ? extends NotificationBuilder>> map = new HashMap< Integer, Class< ? extends NotificationBuilder>>();
		map.put( 0, BasicNotificationBuilder.class );
		map.put( 2, PollNotificationBuilder.class );
		map.put( 4, SurveyNotificationBuilder.class );
		map.put( 6, MessageNotificationBuilder.class );
		map.put( 7, InvitationNotificationBuilder.class );
		
		CATEGORY_BUILDER_MAP = Collections.unmodifiableMap( map );
	}
	
	/**
	 * Anchored at the start, and the greedy group with DOTALL runs to the last </p>, so
	 * "<p><t>2</t>..</p>" yields "<t>2</t>..".
	 */
	private static final String PAYLOAD_REGEX = "^<p>(.+)</p>";
	/**
	 * The greedy leading .* backtracks to the last <t>, so "<t>2</t>" gives category "2".
	 */
	private static final String CATEGORY_REGEX = "^.*<t>(.+)</t>.*$";
	/**
	 * Categories 9 and 10 have no entry in CATEGORY_BUILDER_MAP, so intentFromPayload returns null
	 * for them, and the two content readers below match them instead.
	 */
	private static final String CUSTOM_PAYLOAD_REGEX = "^.*<t>10</t>.*<q>(.+)</q>.*$";
	private static final String FETCHABLE_PAYLOAD_REGEX = "^.*<t>9</t>.*<n9>(.+)</n9>.*$";
	private static final Pattern PL_PATTERN = Pattern.compile( PAYLOAD_REGEX, Pattern.DOTALL );
	private static final Pattern CATEGORY_PATTERN = Pattern.compile( CATEGORY_REGEX, Pattern.DOTALL );
	private static final Pattern CUSTOM_PL_PATTERN = Pattern.compile( CUSTOM_PAYLOAD_REGEX, Pattern.DOTALL );
	private static final Pattern FETCHABLE_PL_PATTERN = Pattern.compile( FETCHABLE_PAYLOAD_REGEX, Pattern.DOTALL );
	/**
	 * Single private file shared by every notification; each download overwrites or deletes it.
	 */
	private static final String CACHE_FILE = "mns_notification_img_cache";
	
	protected static final String IMG_ACTION_HTML_USER_AGENT = "Neusoft Notification/1.0 Android";
	
	// Notification Fields
	static final String TYPE_FIELD = "dlg_type";
	static final String TITLE_FIELD = "title";
	static final String TXT_FIELD = "text";
	static final String URL_FIELD = "url";
	static final String IURL_FIELD = "img_url";
	static final String IMG_ACTION_FIELD = "img_action";
	static final String NO_FIELD = "no";
	static final String YES_FIELD = "yes";
	static final String FB_URL_FIELD = "feedback_url";
	static final String FB_1_FIELD = "feedback1";
	static final String FB_2_FIELD = "feedback2";
	static final String FB_3_FIELD = "feedback3";
	static final String FB_4_FIELD = "feedback4";
	static final String FB_5_FIELD = "feedback5";
	static final String BEGINS_FIELD = "begins";
	static final String ENDS_FIELD = "ends";
	static final String LOCATION_FIELD = "location";
	static final String EXE_FIELD = "exe";
	static final String DATA_FIELD = "data";
	
	static final String HTTP = "http://";
	static final String HTTPS = "https://";
	
	// Category values
	// 0 - Basic Notification
	// 2 - POLL (Yes + No)
	// 4 - Survey
	// 6 - Message
	// 7 - Invitation
	
	// Image actions
	protected static final String IMG_ACTION_BROWSE = "1";
	protected static final String IMG_ACTION_SAVE = "2";
	protected static final String IMG_ACTION_XHTMLPLAIN = "3";
	protected static final String IMG_ACTION_XHTMLBROWSE = "4";
	protected static final String IMG_ACTION_HTML5MEDIA = "5";
	
	/**
	 * Returns the Base64 content of <q> decoded as UTF-8 text. It returns null when the pattern
	 * does not match or decoding gives zero bytes, and returns the raw, still encoded payload if
	 * UTF-8 decoding fails.
	 */
	static String getCustomPayloadContent( String payload )
	{
		Matcher m = CUSTOM_PL_PATTERN.matcher( payload );
		if ( m.find() )
		{
			byte[] decoded = Base64.decode( m.group( 1 ), Base64.DEFAULT );
			String decodedPayload;
			if( decoded.length > 0 )
			{
				try
				{
					decodedPayload = new String( decoded, "UTF-8" );
					return decodedPayload;
				}
				catch( UnsupportedEncodingException e )
				{
					MNSLog.e( LOG_TAG, "Unable to utf-8 decode raw custom payload", e );
					return payload;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the raw <n9> text of a category 9 payload, or null when it does not match.
	 */
	static String getFetchablePayloadContent( String payload )
	{
		Matcher m = FETCHABLE_PL_PATTERN.matcher( payload );
		if ( m.find() )
		{
			return m.group( 1 );
		}
		return null;
	}
	
	/**
	 * Returns null when there is no leading <p> block, no <t> tag, or the builder's regex does not
	 * match, or the category has no builder. A non-numeric category throws NumberFormatException
	 * outside the try.
	 */
	static MNSNotificationIntent intentFromPayload( String payload, Context context )
	{
		MNSNotificationIntent intent = null;
		Matcher m = PL_PATTERN.matcher( payload );
		if ( m.find() )
		{
			String content = m.group( 1 );
			m = CATEGORY_PATTERN.matcher( content );
			if ( m.find() )
			{
				int category = Integer.parseInt( m.group( 1 ) );
				if ( !CATEGORY_BUILDER_MAP.containsKey( category ) )
				{
					return null;
				}
				try
				{
					Class< ?> klass = CATEGORY_BUILDER_MAP.get( category );
					// This instance is not bound to an activity; it is only used to read getRegex
					// and getFields.
					NotificationBuilder builder = ( NotificationBuilder ) klass.getDeclaredConstructor().newInstance();
					Pattern p = Pattern.compile( builder.getRegex(), Pattern.DOTALL );
					m = p.matcher( content );
					if ( m.find() )
					{
						String[] fields = builder.getFields();
						intent = new MNSNotificationIntent( context, MNSNotificationDisplayer.class );
						intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						intent.putExtra( TYPE_FIELD, category );
						// Group i is stored under fields[i - 1], so getFields must list at least
						// as many names as the regex has groups. For the poll regex, group 1 (<x>)
						// goes to "text" and group 7 (<o>) goes to "img_action".
						for ( int i = 1; i < m.groupCount() + 1; i++ )
						{
							intent.putExtra( fields[ i - 1 ], EscapeUtilities.unescape( m.group( i ) ) );
						}
					
					}
				}
				catch ( Exception e )
				{
					// TODO bad practice ;-)
					MNSLog.e( LOG_TAG, "Failed to build MNSNotificationIntent", e );
					// Reflection and field failures surface as an unchecked exception, not as a
					// null result.
					throw new RuntimeException( e );
				}
			}
		}
		return intent;
	}

	static NotificationBuilder create( Intent intent, Activity controller )
	{
		// A missing type extra gives -1, which has no mapping, so the method returns null.
		int category = intent.getIntExtra( TYPE_FIELD, -1 );
		Class< ?> klass = CATEGORY_BUILDER_MAP.get( category );
		NotificationBuilder builder = null;
		if ( klass != null )
		{
			try
			{
				builder = ( NotificationBuilder ) klass.getDeclaredConstructor( Activity.class ).newInstance( controller );
			}
			catch ( Exception e )
			{
				MNSLog.e( LOG_TAG, "Failed to instantiate a notification builder", e );
				throw new RuntimeException( e );
			}
		}
		return builder;
	}
	
	/**
	 * Downloads the image named by the img_url extra and stores it in CACHE_FILE as JPEG at
	 * quality 100. Nothing happens when the extra is absent.
	 */
	static void downloadImgToCache( Intent intent, Context context )
	{
		String imgurl = intent.getStringExtra( IURL_FIELD );
		if ( imgurl != null )
		{
			Bitmap bitmap = getBitmap( imgurl );
			if ( bitmap == null )
			{
				// If the download fails, the old cache file is removed so that getBitmapFromCache
				// cannot show a previous notification's image.
				File file = context.getFileStreamPath( CACHE_FILE );
				if ( file.exists() )
				{
					file.delete();
				}
			}
			else
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress( Bitmap.CompressFormat.JPEG, 100, bytes );
				FileOutputStream fos = null;
				try
				{
					fos = context.openFileOutput( CACHE_FILE, Context.MODE_PRIVATE );
					fos.write( bytes.toByteArray() );
					fos.close();
				}
				catch ( FileNotFoundException e )
				{
					MNSLog.e( LOG_TAG, "Opening file output failed", e );
				}
				catch ( IOException e )
				{
					MNSLog.e( LOG_TAG, "Writing to file output failed", e );
					// On a write failure the stream is still open, so it is closed here; on
					// success it was closed inside the try.
					if ( fos != null )
					{
						try
						{
							fos.close();
						}
						catch ( IOException e1 )
						{
							MNSLog.e( LOG_TAG, "Closing file output failed", e );
						}
					}
				}
				
				try
				{
					bytes.close();
				}
				catch ( IOException e )
				{
					MNSLog.e( LOG_TAG, "Closing byte output stream failed", e );
				}
				
			}
		}
	}
	
	private Activity mController;
	/**
	 * Set through setTitle and shown by buildHeader.
	 */
	protected String title;

	/**
	 * Used only to read getRegex and getFields; getController returns null on such an instance.
	 */
	protected NotificationBuilder()
	{
	}

	protected NotificationBuilder( Activity controller )
	{
		mController = controller;
	}

	protected Activity getController()
	{
		return mController;
	}

	/**
	 * Subclasses call setContentView before this, because findViewByName looks up views in the
	 * activity's current content.
	 */
	protected void build()
	{
		buildHeader();
		buildImageArea();
	}
	
	public void setTitle( String title )
	{
		this.title = title;
	}
	
	protected void handleDismissal()
	{
		mController.finish();
	}
	
	protected abstract String getRegex();
	protected abstract String[] getFields();
	/**
	 * The defaults mean no dialog; subclasses that show one override both methods.
	 */
	protected int getDialogId()
	{
		return 0;
	}
	
	protected Dialog buildDialog()
	{
		return null;
	}

	protected String getStringResource( String name )
	{
		return mController.getResources().getString( getResourceIdByName( name ) );
	}
	
	/**
	 * Returns null when the cache file is missing or cannot be decoded, since
	 * BitmapFactory.decodeStream returns null for undecodable data.
	 */
	protected Bitmap getBitmapFromCache( ImageView view )
	{
		FileInputStream fis;
		BufferedInputStream bis = null;
		try
		{
			fis = mController.openFileInput( CACHE_FILE );
			bis = new BufferedInputStream( fis );
			Bitmap bitmap = BitmapFactory.decodeStream( bis );
			bis.close();
			return bitmap;
		}
		catch ( FileNotFoundException e )
		{
			MNSLog.e( LOG_TAG, "Opening file input failed", e );
		}
		catch ( IOException e )
		{
			MNSLog.e( LOG_TAG, "Closing file input failed", e );
			if ( bis != null )
			{
				try
				{
					bis.close();
				}
				catch ( IOException e1 )
				{
					MNSLog.e( LOG_TAG, "Closing file input failed", e1 );
				}
			}
		}
		return null;
	}

	protected View findViewByName( String path )
	{
		return findViewById( getResourceIdByName( path ) );
	}

	protected View findViewById( int resource )
	{
		return mController.findViewById( resource );
	}

	protected void setContentView( int resource )
	{
		mController.setContentView( resource );
	}

	protected void setContentView( View view )
	{
		mController.setContentView( view );
	}

	protected Intent getIntent()
	{
		return mController.getIntent();
	}
	
	protected View.OnClickListener getDismissalHandler()
	{
		return new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				mController.finish();
			}
		};

	}
	
	/**
	 * The drawable must be a BitmapDrawable, or the cast throws ClassCastException.
	 */
	protected static Bitmap getBitmap( ImageView v )
	{
		Bitmap bitmap = null;
		Drawable d = v.getDrawable();
		if ( d != null )
		{
			bitmap = ( ( BitmapDrawable ) d ).getBitmap();
		}
		return bitmap;
	}
	
	/**
	 * Returns null on any IOException, including a malformed URL. The stream and connection are
	 * closed after both success and failure.
	 */
	protected static Bitmap getBitmap( String imgUrl )
	{
		Bitmap bmp = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		try
		{
			URL url = new URL( imgUrl );
			conn = ( HttpURLConnection ) url.openConnection();
			conn.setDoInput( true );
			conn.connect();
			in = conn.getInputStream();
			bmp = BitmapFactory.decodeStream( new FlushedInputStream( in ) );
		}
		catch ( IOException e )
		{
			MNSLog.e( LOG_TAG, "Unable to download image to cache!", e );
		}
		
		// Close the current connection
		if( in != null )
		{
			try
			{
				in.close();
			}
			catch ( IOException e )
			{
				MNSLog.e( LOG_TAG, "Closing network input stream failed", e );
			}
		}
		if( conn != null )
		{
			conn.disconnect();
		}
		return bmp;
	}
	
	/**
	 * The previous bitmap is detached from the view after it is recycled, so the view never draws
	 * a recycled bitmap before the new one is set.
	 */
	protected static void setBitmap( ImageView v, Bitmap bitmap )
	{
		Drawable d = v.getDrawable();
		if ( d != null )
		{
			Bitmap previous = ( ( BitmapDrawable ) d ).getBitmap();
			if ( previous != null )
			{
				previous.recycle();
				v.setImageBitmap( null );
			}
		}
		v.setImageBitmap( bitmap );
	}

	protected void buildHeader()
	{
		
		TextView titleView = ( TextView ) findViewByName( "id.mns_notif_title_area" );
		titleView.setText( title );
	}

	protected void buildImageArea()
	{
		final ViewSwitcher switcher = ( ViewSwitcher ) findViewByName( "id.mns_notif_image_area_switcher" );
		final FrameLayout hintArea = ( FrameLayout ) findViewByName( "id.mns_notif_img_hint_area" );
		final FrameLayout imgArea = ( FrameLayout ) findViewByName( "id.mns_notif_image_area" );
		final ScalableImageView imgView = ( ScalableImageView ) findViewByName( "id.mns_notif_image" );
		final FrameLayout htmlArea = ( FrameLayout ) findViewByName( "id.mns_notif_html_area" );
		HTML5WebView webView = ( HTML5WebView ) findViewByName( "id.mns_notif_webview" );
		
		// A basic notification without text shows the web view alone
		int type = getIntent().getIntExtra(TYPE_FIELD, -1);
		String text = getIntent().getStringExtra(TXT_FIELD);
		// Type 0 is the basic category.
		if ( type == 0 && text == null )
		{
		    webView.setInSolo(true);
		}
		
		final ImageView blDecor = ( ImageView ) findViewByName( "id.mns_notif_image_bl_decorator" );
		final ImageView trDecor = ( ImageView ) findViewByName( "id.mns_notif_image_tr_decorator" );
		
		String imgAction = getIntent().getStringExtra( IMG_ACTION_FIELD );
		String tmpUrl = getIntent().getStringExtra( URL_FIELD );
		if ( tmpUrl != null )
		{
			if ( !tmpUrl.startsWith( HTTP ) && !tmpUrl.startsWith( HTTPS ) )
			{
				tmpUrl = HTTP + tmpUrl;
			}
		}
		final String url = tmpUrl;
		String iurl = getIntent().getStringExtra( IURL_FIELD );
		if ( iurl != null)
		{
			// Show as html layout
			if( IMG_ACTION_XHTMLPLAIN.equals( imgAction ) || IMG_ACTION_XHTMLBROWSE.equals( imgAction ) )
			{
				if ( !isWebUrl( iurl ) )
				{
					MNSLog.e( LOG_TAG, "Unsupported html content url scheme", null );
					return;
				}
				WebSettings settings = webView.getSettings();
				String currentUserAgent = settings.getUserAgentString();
				// The existing user agent is kept, and IMG_ACTION_HTML_USER_AGENT is appended
				// after a space.
				settings.setUserAgentString( currentUserAgent + " " + IMG_ACTION_HTML_USER_AGENT );
				settings.setJavaScriptEnabled( true );
				settings.setJavaScriptCanOpenWindowsAutomatically( true );
				webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
				webView.loadUrl( iurl );
				// Show html area
				switcher.setVisibility( View.VISIBLE );
				htmlArea.setVisibility( View.VISIBLE );
				webView.setVisibility( View.VISIBLE );
			}
			// Show as img layout
			else
			{
				// Check for image
				Bitmap bitmap = getBitmapFromCache( imgView );
				// With no cached image, the switcher and image area keep their layout visibility.
				if ( bitmap != null )
				{
					// Show img area
					switcher.setVisibility( View.VISIBLE );
					imgArea.setVisibility( View.VISIBLE );
					imgView.setVisibility( View.VISIBLE );
					
					setBitmap( imgView, bitmap );
					if ( imgAction != null )
					{
						// Action 1 opens the url extra, not the image url, and only when that
						// extra exists.
						if ( imgAction.equals( IMG_ACTION_BROWSE ) && url != null )
						{
							imgView.setOnClickListener( new View.OnClickListener()
							{

								@Override
								public void onClick( View view )
								{
									Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
									getController().startActivity( intent );
								}
							} );
						}
						else if ( imgAction.equals( IMG_ACTION_SAVE ) )
						{
							// Action 2 shows the save hint, corner decorations and border, and a
							// tap saves the image.
							hintArea.setVisibility( View.VISIBLE );
							blDecor.setVisibility( View.VISIBLE );
							trDecor.setVisibility( View.VISIBLE );
							imgView.setDrawBorder( true );
							imgView.setOnClickListener( new View.OnClickListener()
							{

								@Override
								public void onClick( View view )
								{
									saveCoupon( imgView );
								}
							} );
						}
						
					}
				}
			}
		}
	}

	private static boolean isWebUrl( String value )
	{
		// Returns false for a missing scheme, because getScheme gives null; the comparison ignores
		// case.
		String scheme = Uri.parse( value ).getScheme();
		return "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme );
	}

	/**
	 * Runs saveToGallery synchronously on the click thread, flips the switcher to the result text,
	 * then flips back after 2000 ms.
	 */
	private void saveCoupon( ImageView imgView )
	{
		// Save the image to the gallery
		final ViewSwitcher switcher = ( ViewSwitcher ) findViewByName( "id.mns_notif_image_area_switcher" );
		TextView infoView = ( TextView ) findViewByName( "id.mns_notif_image_area_info_text" );
		
		int animIn = getResourceIdByName( "anim.mns_notification_flip_in" );
		int animOut = getResourceIdByName( "anim.mns_notification_flip_out" );
		switcher.setInAnimation( getController(), animIn );
		switcher.setOutAnimation( getController(), animOut );
		
		// Build displayer message
		String msg = getStringResource( saveToGallery( imgView ) ? "string.mns_notif_coupon_saved_ok"
				: "string.mns_notif_coupon_saved_nok" );
		infoView.setText( msg );
		
		// Show the info text
		switcher.showNext();
		
		// Wait 2 seconds and then restore the image area
		final Timer timer = new Timer( true );
		timer.schedule( new TimerTask()
		{
			
			@Override
			public void run()
			{
				timer.cancel();
				getController().runOnUiThread( new Runnable()
				{
					
					@Override
					public void run()
					{
						switcher.showPrevious();
					}
				} );
			}
		}, 2000 );
		
	}
	
	/**
	 * Writes the view's bitmap as JPEG to MNS/coupon_<millis>.jpg on external storage and
	 * registers it with MediaStore. Returns true only if the write succeeds and the insert returns
	 * a URI.
	 */
	private boolean saveToGallery( ImageView v )
	{
		long dateTaken = new Date().getTime();
		File dir = new File( Environment.getExternalStorageDirectory() + File.separator + "MNS" + File.separator );
		if ( !dir.exists() )
		{
			dir.mkdirs();
		}
		File imgFile = new File( dir, "coupon_" + dateTaken + ".jpg" );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileOutputStream fo = null;
		
		try
		{
			imgFile.createNewFile();
			Bitmap b = getBitmap( v );
			if ( b != null )
			{
				b.compress( Bitmap.CompressFormat.JPEG, 100, bytes );
				fo = new FileOutputStream( imgFile );
				fo.write( bytes.toByteArray() );
			}
			else
			{
				return false;
			}
		}
		catch ( IOException e )
		{
			return false;
		}
		finally
		{
			try
			{
				bytes.close();
				if ( fo != null )
				{
					fo.close();
				}
			}
			catch ( IOException e )
			{
			}
		}
		
		// Add the image to the media store
		String path = dir.toString().toLowerCase();
		String name = dir.getName().toLowerCase();
		
		ContentValues values = new ContentValues();
		values.put( ImageColumns.TITLE, "Discount coupon" );
		values.put( ImageColumns.DISPLAY_NAME, "Discount coupon" );
		values.put( ImageColumns.DESCRIPTION, "" );
		// MediaStore expects the added and modified dates in seconds and the taken date in
		// milliseconds, so 5500 ms becomes 5 here.
		values.put( ImageColumns.DATE_ADDED, dateTaken / 1000 );
		values.put( ImageColumns.DATE_TAKEN, dateTaken );
		values.put( ImageColumns.DATE_MODIFIED, dateTaken / 1000 );
		values.put( ImageColumns.MIME_TYPE, "image/jpeg" );
		// The bucket id is the hash of the lowercased folder path, so every coupon lands in the
		// same gallery folder.
		values.put( ImageColumns.BUCKET_ID, path.hashCode() );
		values.put( ImageColumns.BUCKET_DISPLAY_NAME, name );
		values.put( ImageColumns.SIZE, imgFile.length() );
		values.put( ImageColumns.DATA, imgFile.getPath() );
		ContentResolver c = getController().getContentResolver();
		Uri u = c.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
		
		return u != null;
	}

	// UTILITIES
	protected int getResourceIdByName( String path )
	{
		return ResourceId.get( getController(), path );
	}

}
