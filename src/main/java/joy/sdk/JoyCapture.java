/*
 * Records microphone audio as AMR-NB in a 3GP container to a file under external storage, and
 * tracks whether recording is in progress. startRecording first stops any active recording, sets
 * up the output file once and keeps it for later calls, then prepares and starts a MediaRecorder.
 * stopRecording releases the recorder and stores the length in whole seconds. State changes and
 * error codes go to an optional OnStateChangedListener. The last constructed instance can be read
 * statically through Singleton.
 */
package joy.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class JoyCapture extends JoyPlugin {
	// state
	public static final int IDLE_STATE = 0;
	/**
	 * State values passed to onStateChanged; setState reports a value only when it differs from
	 * the current one.
	 */
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;

	// error
	public static final int NO_ERROR = 0;
	/**
	 * Error codes passed to onError.
	 */
	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	
	// phone disturb
	public static final int IN_CALL_RECORD_ERROR = 3;
	
	// path
	static final String SPII_RECORD_FOLDER = "Android/data/cc.lv.jsui.demo1/files/audio";

	
	// audio properties
	static final String SPII_RECORD_PREFIX = "joy_audio";
	static final String SPII_RECORD_SUFIX = ".amr";
	
	// event keys
	static final String SPII_RECORD_PATH_KEY = "joy_record_path";
	static final String SPII_RECORD_LENGTH_KEY = "joy_record_length";
	
	
	
	private static String TAG = "JoyRecord";
	/**
	 * Holds the most recently constructed instance; it is null until one has been created.
	 */
	private static JoyCapture GCapt = null;
	int mState = IDLE_STATE;
	
	public interface OnStateChangedListener {
		public void onStateChanged(int state);
		public void onError(int error);
	}
	
	OnStateChangedListener mOnStateChangedListener = null;
	
	public JoyCapture(JoyInstance jInstance)
	{
		super(jInstance);
		GCapt = this;
	}
	
	public static JoyCapture Singleton() {
		return GCapt;
	}
	
	@Override
	public void initialize() {
		
	}
	
	long mRecordStart = 0;
	int mRecordLength = 0;
	File mRecordFile = null;
	
	MediaRecorder mRecorder = null;
	 
	
	/**
	 * MediaRecorder.stop throws a RuntimeException when no data was captured, so it is caught to
	 * make sure release still runs. The listener hears IDLE_STATE only when a recorder was active.
	 */
	public void stopRecording() {
		if (mRecorder != null)
		{
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// Nothing was recorded yet; the recorder is released all the same.
			}
			mRecorder.release();
			mRecorder = null;
			
			long end = System.currentTimeMillis();
			// The length is truncated to whole seconds; for example 2999 ms gives 2.
			mRecordLength = (int) ((end - mRecordStart)/1000);
			
			setState(IDLE_STATE);
		}else{
			Log.v(TAG,"mRecorder == null");
		}
	}

	public void stop(){
		stopRecording();
	}
	public void startRecording(String fileName) {
	
		// the given file name is not used; recordings always go to this fixed name
		fileName = "123lvTest";
		// Releases any previous recorder first, so only one MediaRecorder is held at a time.
		stop();
		
		Log.v(TAG,"after stop");
		// The file is set up only once. Later calls reuse the same path without deleting it again.
		if( mRecordFile == null ) {
	        File sampleDir = Environment.getExternalStorageDirectory();
	        // If the storage root is not writable but the card is mounted, /sdcard/ is tried
	        // instead. Otherwise the method returns without reporting an error.
	        if( !sampleDir.canWrite() )
	        		{
	        			Log.v(TAG,"the external sorage dorectory can not write, did you forget to open the permission.");
	        			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        			{
	        				sampleDir = new File("/sdcard/");
	        			}
	        			else
	        			{
		        			Log.v(TAG,"SD card is not avaiable/writeable right now.");
	        				return;
	        			}
	        		}
	     
	        File file = new File(sampleDir.getAbsoluteFile()+"/"+SPII_RECORD_FOLDER);

	        if( !file.exists() ){
	        	try{
	        		file.mkdirs();
	        	}catch (Exception e) {
	        		
	        		e.printStackTrace();
	        	}
	        }
	        
	        Log.v(TAG,"dir : "+file.getAbsolutePath());
	                     
	        try {
	        	mRecordFile = new File(file+"/"+fileName+SPII_RECORD_SUFIX);
	        	if( mRecordFile.exists() ) {
	        		mRecordFile.delete();
	        	}
	        	mRecordFile.createNewFile();
	        } catch (IOException e) {
	        	Log.v(TAG,e.toString());
	        	setError(SDCARD_ACCESS_ERROR);
	        	return;
	        }
		}
		Log.v(TAG,mRecordFile.getAbsolutePath());
		
		// The source, format, encoder and output must be set in this order, before prepare.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
		
		try {   
			mRecorder.prepare();   
		} catch (IOException e) {
			setError(INTERNAL_ERROR);
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		try {   
			mRecorder.start();   
		} catch (RuntimeException e) {
			// start commonly fails while a call holds the microphone, so the audio mode decides
			// whether IN_CALL_RECORD_ERROR or INTERNAL_ERROR is reported.
			AudioManager audioManager = (AudioManager) m_Instance.getContext().getSystemService(Context.AUDIO_SERVICE);
			boolean isInCall = (audioManager.getMode() == AudioManager.MODE_IN_CALL); 
			if( isInCall )
				setError(IN_CALL_RECORD_ERROR);	
			else
				setError(INTERNAL_ERROR);	
				
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		
		// The start time is taken only after start succeeds, and stopRecording measures the length
		// from it.
		mRecordStart = System.currentTimeMillis();
		setState(RECORDING_STATE);
	}
	



	private void setState(int state) {
		if (state != mState) {
			mState = state;
			signalStateChanged(mState);
		}
	}
	
	public int getState() {
		return mState;
	}
	
	private void signalStateChanged(int state) {
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onStateChanged(state);
		}
	}
	
	private void setError(int error) {
		if (mOnStateChangedListener != null) 
			mOnStateChangedListener.onError(error);
	}
}
