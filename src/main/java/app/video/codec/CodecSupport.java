package app.video.codec;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

/**
 * Probes which MediaCodec encoders exist and stores the results in SharedPreferences. The static
 * flags are written by a background task, so they stay false until that task has run.
 */
public class CodecSupport{
	public static boolean hasH264Encoder = false;
	public static boolean hasH263Encoder = false;
	public static boolean probeDone = false;
	public static ArrayList<String> knownProblemModels = new ArrayList<String>();
	
	/**
	 * Builds a display name such as "Acme X1" from manufacturer "acme" and model "X1". If the
	 * model already starts with the manufacturer, only the model is capitalized. The name is then
	 * looked up in a list that is created locally.
	 */
	public static boolean isModelSupported() {
		String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        
		if (model.startsWith(manufacturer)) {
			model = capitalize(model);
		} else {
			model = capitalize(manufacturer) + " " + model;
		}
		
		ArrayList<String> models = new ArrayList<String>();
		
		if (models.contains(model))
			return false;
		else
			return true;
	}
	
	/**
	 * Upper-cases only the first character, so "acme" becomes "Acme". Null or empty input gives
	 * "".
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 

	/**
	 * Runs asynchronously. Callers must not rely on hasH264Encoder or hasH263Encoder until the
	 * task's onPostExecute has run.
	 */
	public static void startProbe(SharedPreferences sharedPreferences) {
		new CodecProbeTask(sharedPreferences).execute("");
	}

	/**
	 * Stores the chosen encoder name and a color format for the given MIME type under the h264 or
	 * h263 keys. Any other MIME type finds no matching key and stores nothing.
	 */
	public static void selectEncoder(String codec, SharedPreferences sharedPreferences) {
		MediaCodecInfo codecInfo = null;
		int codecCount = MediaCodecList.getCodecCount();
		// The loop stops at the first encoder in MediaCodecList order that supports the type.
		// Later encoders for the same type are never considered.
		for (int i = 0; i < codecCount && codecInfo == null; i++) {
			MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
			Log.i("SupportedCodec", "name : " + ci.getName() + " isEncoder = " + ci.isEncoder());
			if (!ci.isEncoder()) {
				continue;
			}
			boolean supportsType = false;
			String[] types = ci.getSupportedTypes();
			for (int j = 0; j < types.length && !supportsType; j++) {
				// This is a substring match, not an exact comparison of MIME types.
				if (types[j].contains(codec)) {
					supportsType = true;
				}
			}
			if (!supportsType) {
				continue;
			}
			codecInfo = ci;
		}

		// "not_found" is the sentinel that CodecProbeTask reads as "no encoder".
		if (codecInfo == null) {
			Log.e("VideoConfiguration", "codecInfo null");
			if (codec.contains("video/avc")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
			} else if (codec.contains("video/3gpp")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
			}
			return;
		}
		
		// Checking for MTK device
		if (codecInfo.getName().toLowerCase().contains("mtk")) {
			if (codec.contains("video/avc")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
				sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : " + codecInfo.getName());
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : VIDEO_CODEC_LIBRARY_FFMPEG");
			} else if (codec.contains("video/3gpp")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
				sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h263", "video_codec_library_ffmpeg").commit();
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : " + codecInfo.getName());
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H263 : VIDEO_CODEC_LIBRARY_FFMPEG");
			}
			return;
		}
		
		if (codec.contains("video/avc")) {
			sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
			Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : " + codecInfo.getName());
		} else if (codec.contains("video/3gpp")) {
			sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
			Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : " + codecInfo.getName());
		}
		
		boolean trialConfigured = false;
		try {
		
			// This can throw for some encoders. The catch below then falls back to trial
			// configuration.
			MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(codec);
			for (int i = 0; i < codecCapabilities.colorFormats.length; i++) {
				Log.i("ColorFormat", codecCapabilities.colorFormats[i] + "");
			}
			boolean colorformatFound = false;
			// Color formats are tried in a fixed order of preference: SemiPlanar,
			// PackedSemiPlanar, TI PackedSemiPlanar, Planar, then PackedPlanar. The first format
			// found is stored and the method returns, so the later loops and the not_found step
			// only run when no earlier format matched.
			for (int i = 0; i < codecCapabilities.colorFormats.length && !colorformatFound; i++) {
				if (codecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
					colorformatFound = true;
					if (codec.contains("video/avc")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
					} else if (codec.contains("video/3gpp")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
					}
					return;
				}
			} 
			for (int i = 0; i < codecCapabilities.colorFormats.length && !colorformatFound; i++) {
				if (codecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
					Log.i("ColorFormat", "COLOR_FormatYUV420PackedSemiPlanar found!");
					colorformatFound = true;
					if (codec.contains("video/avc")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
					} else if (codec.contains("video/3gpp")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
					}
					return;
				}
			}
			
			for (int i = 0; i < codecCapabilities.colorFormats.length && !colorformatFound; i++) {
				if (codecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
					Log.i("ColorFormat", "COLOR_TI_FormatYUV420PackedSemiPlanar found!");
					colorformatFound = true;
					if (codec.contains("video/avc")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");
					} else if (codec.contains("video/3gpp")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");
					}
					return;
				}
			}
			
			for (int i = 0; i < codecCapabilities.colorFormats.length && !colorformatFound; i++) {
				if (codecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
					colorformatFound = true;
					if (codec.contains("video/avc")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
					} else if (codec.contains("video/3gpp")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
					}
					return;
				}
			}
			
			for (int i = 0; i < codecCapabilities.colorFormats.length && !colorformatFound; i++) {
				if (codecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
					Log.i("ColorFormat", "COLOR_FormatYUV420PackedPlanar found!");
					colorformatFound = true;
					if (codec.contains("video/avc")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");
					} else if (codec.contains("video/3gpp")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");
					}
					return;
				}
			}
			
		} catch (Exception e) {
			// Capabilities could not be read: probe a test codec with fixed color formats instead
			e.printStackTrace();
			// The fallback always writes to the h264 color format key, whatever codec was
			// requested.
			try {
				MediaCodec mediaCodec=MediaCodec.createEncoderByType("video/avc");
			    // Fixed test format: 320x240 at 125000 bit/s and 15 fps, with a key frame every 1
			    // second.
			    MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);
			    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
			    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
			    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			    mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
			    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			    try {
					// Planar is only tried after this SemiPlanar configure throws.
					mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
					mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			    	// Set only when a trial configure succeeds. That is the only way the not_found
			    	// write at the end is skipped on this path.
			    	trialConfigured = true;
					sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).commit();
					Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("VideoConfiguration", "Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
				    try {
						mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
						mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				    	trialConfigured = true;
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)).commit();
						Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
					} catch (Exception e2) {
						e2.printStackTrace();
						Log.e("VideoConfiguration", "Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
					}
				}
				mediaCodec.release();
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("VideoConfiguration", "Error while creating the testing mediacodec");
			}
		}
		
		// Reaching this point means no color format from the capability lists was stored, because
		// every match returns early. Without a successful trial configure, the color format key
		// for the codec is marked not_found.
		if (!trialConfigured) {
			if (codec.contains("video/avc")) {
				sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "not_found").commit();
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
			} else if (codec.contains("video/3gpp")) {
				sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "not_found").commit();
				Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
			}
		}
	}

	/**
	 * Reads cached probe results and only probes the hardware when neither encoder has been
	 * recorded. Either way, it switches known problem models to ffmpeg.
	 */
	private static class CodecProbeTask extends AsyncTask<String, Void, Object> {
		SharedPreferences sharedPreferences;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(String... params) {
			// A missing key defaults to "not_found". A device never probed therefore looks the
			// same as one where no encoder was found, and both cause a fresh probe.
			String checkCodecH264 = sharedPreferences.getString("video_available_mediacodec_h264_encoder_name", "not_found");
			String checkCodecH263 = sharedPreferences.getString("video_available_mediacodec_h263_encoder_name", "not_found");
			
			if (checkCodecH264.equals("not_found")) {
				hasH264Encoder = false;
			} else {
				hasH264Encoder = true;
			}
			
			if (checkCodecH263.equals("not_found")) {
				hasH263Encoder = false;
			} else {
				hasH263Encoder = true;
			}
			
			// Device models that are switched to the ffmpeg library
			knownProblemModels.add("SM-G900F");
			knownProblemModels.add("SM-N915G");
			knownProblemModels.add("SM-G7102");
			knownProblemModels.add("SGH-T599N");
			knownProblemModels.add("LG-P716");
			knownProblemModels.add("SM-G355H");
			knownProblemModels.add("GT-18262");
			knownProblemModels.add("Symphony C6086");
			knownProblemModels.add("C6086");
			knownProblemModels.add("MediaPad 10 Link+");
			knownProblemModels.add("GT-I9082");
			knownProblemModels.add("SM-G531H");
			knownProblemModels.add("SM-J200H");
	
			// An encoder name from an earlier run exists, so probing is skipped. Returning "Old"
			// stops onPostExecute from reloading the flags, which were already set above.
			if (hasH264Encoder || hasH263Encoder) {
				if (!hasH264Encoder && !hasH263Encoder) {
					sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
				}
				Log.i("VideoConfiguration", "Device Model: " + Build.MODEL.toUpperCase());
				for (String item : knownProblemModels) {
		            // Case-insensitive exact match against Build.MODEL, not the capitalized
		            // manufacturer-and-model name.
		            if (item.toUpperCase().equals(Build.MODEL.toUpperCase())) {
		            	sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
		            }
		        }
				return "Old";
			}

			// H264 is probed before H263. Both calls write to separate keys, so their order does
			// not affect each other's results.
			selectEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, sharedPreferences);
			selectEncoder(MediaFormat.MIMETYPE_VIDEO_H263, sharedPreferences);
			
			Log.i("VideoConfiguration", "Device Model: " + Build.MODEL.toUpperCase());
			// This runs after selectEncoder. The ffmpeg choice for known models therefore
			// overrides any library choice selectEncoder stored for h264.
			for (String item : knownProblemModels) {
	            if (item.toUpperCase().equals(Build.MODEL.toUpperCase())) {
	            	sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
	            }
	        }

			return "Executed";
		}

		CodecProbeTask(SharedPreferences sharedPreferences) {
		  this.sharedPreferences = sharedPreferences;
		}
		
		@Override
	    protected void onProgressUpdate(Void... progress) {
	    }

	    @Override
		protected void onPostExecute(Object result) {
			// doInBackground only ever returns "Executed" or "Old", so this cast to String holds.
			String resultStr = (String) result;
	        // The flags are reloaded only after a fresh probe, because selectEncoder may have
	        // changed the stored encoder names.
	        if (resultStr.equals("Executed")) {
				String checkCodecH264 = sharedPreferences.getString("video_available_mediacodec_h264_encoder_name", "not_found");
				String checkCodecH263 = sharedPreferences.getString("video_available_mediacodec_h263_encoder_name", "not_found");
				
				if (checkCodecH264.equals("not_found")) {
					hasH264Encoder = false;
				} else {
					hasH264Encoder = true;
				}
				
				if (checkCodecH263.equals("not_found")) {
					hasH263Encoder = false;
				} else {
					hasH263Encoder = true;
				}
	        }
	    }
	}
}
