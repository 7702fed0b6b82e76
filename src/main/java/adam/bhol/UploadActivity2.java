/*
 * Shows the forum's image-insert page in a WebView and connects its file inputs to the system
 * content chooser. The chrome client stores the page's callback and starts a chooser with
 * FILECHOOSER_RESULTCODE. The older openFileChooser overloads store it in mUploadMessage, and
 * onShowFileChooser stores it in mFilePathCallback. onActivityResult then passes the chosen Uri,
 * or null, back to whichever callback the running platform uses, and clears it. SSL errors are let
 * through only when BholUtil.verifyCert accepts the server certificate; otherwise WebViewClient's
 * default handling applies.
 */
package adam.bhol;

import adam.bhol.util.BholUtil;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.security.cert.X509Certificate;

public class UploadActivity2 extends BholApplication {
	
	private final static String BOUNDARY = "yyyyyyyyyy";
	
	private final static int GALLERY_INTENT_CALLED = 5;
	private final static int GALLERY_KITKAT_INTENT_CALLED = 6;
	private static final int FILECHOOSER_RESULTCODE=1;
	/**
	 * Written by the chrome client and read by onActivityResult, each holds the page's pending
	 * callback until it has been answered once.
	 */
	private android.webkit.ValueCallback<Uri> mUploadMessage;
	private android.webkit.ValueCallback<Uri[]> mFilePathCallback;
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Lollipop and later deliver through the Uri[] callback set in onShowFileChooser, and
		// older releases through the single-Uri callback set in openFileChooser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        Uri[] results = null;
		        //Check if response is positive
		           if(resultCode == RESULT_OK){
		               if(requestCode == FILECHOOSER_RESULTCODE){
		                    if (null == mFilePathCallback) {
		                        return;
		                    }
		                    // Only the result's data Uri is passed on, as a one-element array, so
		                    // a result carrying no data leaves results null.
		                    String dataString = intent.getDataString();
		                    if (dataString != null) {
		                        results = new Uri[]{ Uri.parse(dataString) };
		                    }
		            }
		           }
		           // A cancel or a result without data is answered with null, so the page can
		           // open the chooser again.
		           if(mFilePathCallback!=null)
		        	   mFilePathCallback.onReceiveValue(results);
		           // Clearing the field means each callback is answered once; the next
		           // onShowFileChooser stores a fresh one.
		           mFilePathCallback = null;
		       
		    }
		else
		{
			if(requestCode==FILECHOOSER_RESULTCODE)
		    {
		        if (null == mUploadMessage) return;
		        // A missing intent or a result other than RESULT_OK sends null, so the page is
		        // still answered and can ask again.
		        Uri result = intent == null || resultCode != RESULT_OK ? null
		                : intent.getData();
		        mUploadMessage.onReceiveValue(result);
		        mUploadMessage = null;
		    }
		}
         

    }
	
	private final static int MAX_WIDTH = 600;
	private final static int MAX_HEIGHT = 800;
	
	private final static String CONTENT_DISPOSITION = "Content-Disposition: form-data;name=\"FileUpload\";filename=\"image.jpg\"";
	private final static String CONTENT_TYPE= "image/jpeg";
	
	private ImageView image;
	private Bitmap bitmap;

	private Handler handler;

	private Bitmap original;
	private Bitmap preview;
	private Bitmap logo;
	private boolean dark;
	private boolean addName;
	private String name;
	private ProgressDialog pd;
	private boolean watermark;
	

	

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final WebView wv=new WebView(this);
		wv.setWebViewClient(new WebViewClient(){
			
			@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        // If the certificate cannot be extracted, the default handling runs, which cancels
		        // the load.
		        X509Certificate serverCert=BholUtil.getX509Certificate(error.getCertificate());
		               
		        // Proceed only if the certificate passes the app's own verification.
		            if (serverCert!=null)
		            	try {
		            		BholUtil.verifyCert(serverCert);
		            		handler.proceed();
		            		}
		            	catch ( Exception e) {
		            		super.onReceivedSslError(view, handler, error);
		            		e.printStackTrace();
		            	}
		            else
		            	super.onReceivedSslError(view, handler, error);
		    }
		});
		wv.setWebChromeClient(new WebChromeClient() {
		   // These overloads have no @Override because they are matched by their argument lists,
		   // not declared in the SDK class; each keeps the callback and opens a chooser.
		   public void openFileChooser(
		                            android.webkit.ValueCallback<Uri> uploadMsg) {
		      mUploadMessage=uploadMsg;
		      Intent i=new Intent(Intent.ACTION_GET_CONTENT);
		      i.addCategory(Intent.CATEGORY_OPENABLE);
		      i.setType("image/*");

		      startActivityForResult(Intent.createChooser(i,
		                                        "File Chooser"), FILECHOOSER_RESULTCODE); }

		public void openFileChooser(
		                   android.webkit.ValueCallback uploadMsg, String acceptType) {
		      mUploadMessage=uploadMsg;
		      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		      i.addCategory(Intent.CATEGORY_OPENABLE);
		      // This two-argument form ignores acceptType and asks for any type, while the other
		      // two overloads ask only for images.
		      i.setType("*/*");
		      startActivityForResult(Intent.createChooser(i, "File Browser"),
		                                                FILECHOOSER_RESULTCODE);
		}
		
		@SuppressLint("NewApi")
		public void openFileChooser(android.webkit.ValueCallback<Uri> uploadMsg,String acceptType,String capture) {
			  mUploadMessage=uploadMsg;
			  Intent i=new Intent(Intent.ACTION_GET_CONTENT);
		    i.addCategory(Intent.CATEGORY_OPENABLE);
		    i.setType("image/*");
		    startActivityForResult(Intent.createChooser(i,
		                                    "File Chooser"),FILECHOOSER_RESULTCODE);
		 }

		//For Lollipop 5.0+ Devices
		
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams)
		    {
		        // Returning true below tells WebView the app now owns filePathCallback and will
		        // answer it in onActivityResult.
		        mFilePathCallback = filePathCallback;
		        Intent i=new Intent(Intent.ACTION_GET_CONTENT);
		      i.addCategory(Intent.CATEGORY_OPENABLE);
		      i.setType("*/*");

		      // The chooser is built by hand with EXTRA_INTENT and EXTRA_TITLE, which gives the
		      // same result as Intent.createChooser.
		      Intent intent = new Intent(Intent.ACTION_CHOOSER);
		      intent.putExtra(Intent.EXTRA_INTENT, i);
		      intent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		      startActivityForResult(intent, FILECHOOSER_RESULTCODE);
		        return true;
		    }

		});     


		wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// JavaScript, automatic windows, plugins and file access are all turned on for the loaded
		// page, with no preference check, unlike the message view.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.getSettings().setAllowFileAccess(true);
		// The setting query value is passed on to the server exactly as written.
		wv.loadUrl("https://www.bhol.co.il/forums/includes/CuteEditor_Files/Dialogs/InsertImage.asp?Theme=Office2003&setting=MTAwMHwyMDAwfDEwMDB8MTAwMHwxMDAwfC9iaG9sMjAxN3wvYmhvbDIwMTcvbWVkaWF8L2Job2wyMDE3L2ZsYXNofC90ZW1wbGF0ZXN8L3VwbG9hZHN8dHJ1ZXx0cnVlfHRydWV8dHJ1ZXwuanBnLC5qcGVnLC5naWYsLnBuZyx8LmF2aSwubXAzfC50eHQsLmRvYywucGRmLC56aXAsLnJhciwuYXZpLC5tcGcsLm1wZWcsLm1wMywud2F2LC5zd2YsLmpwZywuanBlZywuZ2lmLC5wbmcsLmh0bSwueGxzLC5odG1sLC5ydGYsLndtdix8LnR4dCwucnRmLC5odG1sLC5odG0sLnhtbCx8aGUtSUx8ZmFsc2U=");
		container.addView(wv);
	}

}
