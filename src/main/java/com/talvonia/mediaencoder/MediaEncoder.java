/*
 * Connects Unity to Android media APIs. A retained headless fragment opens an image chooser and
 * sends the chosen file's path back through UnitySendMessage; for content URIs it first copies the
 * file to the cache. CreateCursor opens one or more MediaStore cursors over images and videos,
 * newest first, and the index-based accessors move and read them. GetThumbnailFromCursor stores
 * each thumbnail's size, so the width and height getters must be called after it. EncodeMedia
 * remuxes a video track with an optional, looped audio track into an MP4 under Movies/MediaStudio,
 * and saveImage copies a file into Pictures/MediaStudio.
 */
package com.talvonia.mediaencoder;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MediaEncoder {
    /**
     * Log tag used by the encoder, cursor and save code; the picker fragment logs under its own
     * tag instead.
     */
    String TAG = "MediaEncoder Plugin";
    /**
     * One independent cursor per processing slot, indexed by the mediaIndex argument of the
     * accessors; null until CreateCursor and again after CloseCursor.
     */
    Cursor[] cursorMedias;
    /**
     * Number of slots in cursorMedias and in the two thumbnail size arrays; CloseCursor walks
     * exactly this many entries.
     */
    int processCount;
    /**
     * Pixel width of the last thumbnail produced for each slot, written by GetThumbnailFromCursor
     * and read by GetThumbnailWidth.
     */
    int[] thumbnailWidths;
    int[] thumbnailHeights;

    /** Adds the image picker fragment on the UI thread, replacing any existing one.
     The fragment opens an "image/*" chooser and reports the result to Unity. */
    public static void pickImage(final Activity activity, final String gameObjectName, final String callbackMethod) {
        // The fragment work is posted to the UI thread, so this method returns before the chooser
        // opens; the result arrives later through UnitySendMessage.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looking up the tag lets a second call replace an unfinished picker in the same
                // transaction rather than stack two fragments, each of which would launch its own
                // chooser.
                Fragment existing = activity.getFragmentManager().findFragmentByTag("TENPickerFragment");
                android.app.FragmentTransaction tx = activity.getFragmentManager().beginTransaction();
                if (existing != null) {
                    tx.remove(existing);
                }
                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state; the new fragment launches the chooser from its onCreate.
                tx.add(TENPickerFragment.newInstance(gameObjectName, callbackMethod), "TENPickerFragment")
                  .commitAllowingStateLoss();
            }
        });
    }

    /** Headless fragment that starts the picker intent and receives its result.
     Routes the selected Uri to UnitySendMessage as an absolute file path on success, or an
     empty payload on cancel/failure. On content:// URIs the bytes are copied to app cache. */
    public static class TENPickerFragment extends Fragment {
        /**
         * Matched in onActivityResult so that results for other requests are passed on to the
         * superclass.
         */
        private static final int REQUEST_CODE = 9901;
        private String gameObjectName;
        private String callbackMethod;

        /** Create an argument-carrying instance. */
        public static TENPickerFragment newInstance(String go, String method) {
            // The target names travel in the arguments bundle under "go" and "m" and are read back
            // in onCreate, so they survive fragment re-creation.
            TENPickerFragment f = new TENPickerFragment();
            Bundle args = new Bundle();
            args.putString("go", go);
            args.putString("m", method);
            f.setArguments(args);
            return f;
        }

        /** Drop ourselves from the FragmentManager and invoke UnitySendMessage via reflection. */
        private void removeSelfAndNotify(String payload) {
            try {
                // A failed removal is only logged; Unity is still notified below, so the managed
                // side gets a callback either way.
                getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e("TENPicker", "remove fragment failed: " + e.getMessage());
            }
            sendToUnity(gameObjectName, callbackMethod, payload);
        }

        /** Convert a picked Uri to an absolute file path.
         For file:// URIs the path is the raw filesystem path. For content:// URIs the bytes are
         streamed to app cache. Returns null if the URI scheme is neither, or if caching failed. */
        private static String resolveUri(Activity activity, Uri uri) {
            // A file URI already names a filesystem path, so it is returned without copying.
            if ("file".equals(uri.getScheme())) return uri.getPath();
            if (!"content".equals(uri.getScheme())) return null;
            try {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                if (in == null) return null;
                // Content is copied because the provider need not expose a path; the cache name is
                // ten_pick_ plus the current milliseconds with a .jpg suffix, whatever format was
                // picked.
                File outFile = new File(activity.getCacheDir(), "ten_pick_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream outStream = new FileOutputStream(outFile);
                // Copies in 64 KiB chunks until read returns -1.
                byte[] buf = new byte[65536];
                int len;
                while ((len = in.read(buf)) != -1) outStream.write(buf, 0, len);
                outStream.close();
                in.close();
                return outFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e("TENPicker", "resolveUri failed: " + e.getMessage());
                return null;
            }
        }

        /** Calls UnityPlayer.UnitySendMessage via reflection. Logs on reflection failure. */
        private static void sendToUnity(String gameObjectName, String methodName, String payload) {
            try {
                // The method is looked up by reflection on every call; any lookup or invoke
                // failure is logged and the message is dropped.
                java.lang.reflect.Method m = UnityPlayer.class.getMethod(
                    "UnitySendMessage", String.class, String.class, String.class);
                m.invoke(null, gameObjectName, methodName, payload);
            } catch (Exception e) {
                Log.e("TENPicker", "UnitySendMessage failed: " + e.getMessage());
            }
        }

        /** Receive the picker result. On RESULT_OK with a non-null data.getData(), resolve the
         URI and notify Unity with the path. Anything else (cancel, null data) sends an empty
         string so the managed side knows the pick ended. */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            String payload = "";
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                String path = resolveUri(getActivity(), data.getData());
                // When resolveUri returns null the payload stays empty, so to Unity a failed copy
                // looks the same as a cancel.
                if (path != null) payload = path;
            }
            removeSelfAndNotify(payload);
        }

        /** Kick off ACTION_GET_CONTENT (falling back to ACTION_PICK when no activity handles it)
         and retain the instance across config changes. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because the instance is retained, onCreate does not run again on a configuration
            // change, so the chooser is launched once and its result still reaches this instance.
            setRetainInstance(true);
            gameObjectName = getArguments().getString("go");
            callbackMethod = getArguments().getString("m");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits the results to URIs that can be opened as a stream, which
            // resolveUri relies on.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // Fall back to ACTION_PICK when no activity handles ACTION_GET_CONTENT.
                try {
                    Intent fallback = new Intent(Intent.ACTION_PICK);
                    fallback.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(fallback, REQUEST_CODE);
                } catch (ActivityNotFoundException e2) {
                    Log.e("TENPicker", "No gallery app available: " + e2.getMessage());
                    // With no chooser app at all, Unity gets an empty payload at once so the pick
                    // still ends.
                    removeSelfAndNotify("");
                }
            }
        }

    }

    /** Clear all cursors (calling *.close()) */
    public void CloseCursor() {
        // Returns early when no cursors exist, so calling this before CreateCursor or twice in a
        // row does nothing.
        if (cursorMedias == null) return;
        // Only the first processCount slots are closed, matching the array size CreateCursor
        // allocated.
        for (int i = 0; i < processCount; ++i) {
            if (cursorMedias[i] != null) {
                cursorMedias[i].close();
                cursorMedias[i] = null;
            }
        }
        thumbnailWidths = null;
        thumbnailHeights = null;
        cursorMedias = null;
    }

    /** Create MediaStore cursor */
    public void CreateCursor(Activity activity, int process)
    {
        // processCount sets both the number of cursors and the size of the thumbnail size arrays;
        // valid mediaIndex values are 0 to processCount-1.
        processCount = process;
        // Only four columns are fetched: the id for thumbnails, the mime type for GetMediaType,
        // the data path for GetFilePath, and DATE_MODIFIED for ordering.
        String[] projections ={
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATA
        };
        thumbnailWidths = null;
        thumbnailHeights = null;
        cursorMedias = null;
        cursorMedias= new Cursor[processCount];
        thumbnailWidths = new int[processCount];
        thumbnailHeights = new int[processCount];
        // Every slot runs the same query, which gives independent cursors over the same rows whose
        // positions move separately; with process 3 there are three cursors, each starting before
        // the first row.
        for (int i = 0; i < processCount; i++) {
            Uri external = MediaStore.Files.getContentUri("external");
            // The selection keeps only rows whose media type is image or video, so audio and other
            // files are excluded.
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            // Sorted by DATE_MODIFIED descending, so position 0 is the most recently modified
            // item.
            cursorMedias[i] = activity.getApplicationContext().getContentResolver().query(external, projections, selection , null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        }
    }

    /** Merge Audio and Video Files */
    public String EncodeMedia(Activity activity, String videoFilePath, String audioFilePath , String mp4OutFileName, float startSec , boolean skipAudio)
    {
        //#region INPUT Setup /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        MediaExtractor audioMediaExtractor = new MediaExtractor();
        // With skipAudio set, the extractor gets no source and is never read; audioTrackIndex
        // stays -1, so no audio track is added or muxed.
        if(!skipAudio)
        {
            try {
                audioMediaExtractor.setDataSource(audioFilePath);  // the adresses of input file
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int audioTrackIndex = -1;
        MediaFormat audioFileFormat = null;
        if(!skipAudio) {
            int numTracks = audioMediaExtractor.getTrackCount();
            // The first track whose mime starts with "audio/" is used; any later audio tracks are
            // ignored.
            for (int i = 0; i < numTracks; ++i) {
                audioFileFormat = audioMediaExtractor.getTrackFormat(i);
                if (audioFileFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }
        }
        if(audioTrackIndex < 0) // 오디오트렉을 발견 못했으면..
        {
            Log.d(TAG, "No Audio track");
        }

        long videoDuration = 0;
        MediaExtractor videoMediaExtractor = new MediaExtractor();
        try {
            videoMediaExtractor.setDataSource(videoFilePath);  // the adresses of input file
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat videoFileFormat = null;
        int frameMaxInputSize = 0;
        int videoTrackIndex = -1;
        int numTracks = videoMediaExtractor.getTrackCount();
        for(int i=0; i < numTracks ; ++i )
        {
            videoFileFormat = videoMediaExtractor.getTrackFormat(i);
            if(videoFileFormat.getString(MediaFormat.KEY_MIME).startsWith("video/"))
            {
                videoTrackIndex = i;
                // The sample buffer has a fixed size of 1024*1024 + 1024*512 = 1,572,864 bytes
                // (1.5 MiB); audio samples are later read into the same buffer, so every sample
                // must fit in it.
                frameMaxInputSize = 1024 * 1024 +  (1024 * 512);
                Log.d(TAG, "frameMaxInputSize:" + frameMaxInputSize);
                videoFileFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                // The video duration in microseconds bounds the audio written later: an audio
                // sample stamped past it ends the audio loop.
                videoDuration = videoFileFormat.getLong(MediaFormat.KEY_DURATION);  // microsecond
                break;
            }
        }
        if(videoTrackIndex < 0)
        {
            Log.e(TAG, "Error input file:: No Video track");
            // Without a video track no output file is created and null is returned.
            return null;
        }

        //#endregion INPUT Setup //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        //#region OUTPUT 파일 만들기 /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        MediaMuxer movieMuxer = null;  //Mp4 파일 작성기 --> MediaMuxer를 사용하여 만든 여러개의 데이터를 MP4 파일로 묶어준다. MediaMuxer로 하나의 mp4 파일을 만들려면 먼저generate해야한다.
        Uri uri = Uri.parse("http://www.mediastudio.example");
       ContentValues values = new ContentValues();
        ContentResolver resolver = activity.getContentResolver();
        // Absolute path under the public Movies directory; it is written to directly only below
        // API 29, but it is returned on every API level.
        String saveFullName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + File.separator + "MediaStudio/" + mp4OutFileName;

        // From API 29 the file is created through MediaStore as a pending item under
        // Movies/MediaStudio, which hides it from other apps until IS_PENDING is reset to 0 after
        // muxing.
        if(Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, mp4OutFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.TITLE, mp4OutFileName);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/MediaStudio");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) Log.e(TAG, "item is null");

            try {
           
                Log.d(TAG, "Save video");
                // The muxer writes through the file descriptor of the inserted item rather than
                // through a path.
                ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(uri, "w", null);
                movieMuxer = new MediaMuxer(fileDescriptor.getFileDescriptor() , MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            try {
                // Below API 29 the folder is created if it is missing, and the muxer writes
                // straight to saveFullName.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + File.separator + "MediaStudio/");
                if(!file.exists()) file.mkdirs();
                movieMuxer = new MediaMuxer(saveFullName , MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Tracks can only be added before start; the returned indices route each sample to its
        // track in writeSampleData. Reusing the input formats means samples are passed through
        // without re-encoding.
        int movieVideoTrackIndex = movieMuxer.addTrack(videoFileFormat);  //Mp4 파일에 비디오 트랙 설정

        int movieAudioTrackIndex = -1;
        if(audioTrackIndex != -1) movieAudioTrackIndex = movieMuxer.addTrack(audioFileFormat);  //Mp4 파일에 오디오 트랙 설정

        movieMuxer.start();//movie 작성기의 인코딩을 시작한다.

        //#endregion 파일 생성 //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


        //#region Video Mux //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        ByteBuffer buffer = ByteBuffer.allocate(frameMaxInputSize);  //비디오 샘플이 저장될 곳
        // Unselecting and then reselecting leaves only the video track selected on this extractor,
        // so readSampleData returns video samples in order.
        videoMediaExtractor.unselectTrack(videoTrackIndex);
        videoMediaExtractor.selectTrack(videoTrackIndex);//비디오 트랙을 선택, 비디오 샘플을 추출할 때
        int sampleSize ;
        while (true) {
            // Each sample is read into the start of the shared buffer; a negative size marks the
            // end of the stream.
            sampleSize = videoMediaExtractor.readSampleData(buffer, 0);
            if(sampleSize < 0) break;
            long sampleTimeUs = videoMediaExtractor.getSampleTime(); // Timestamp 를 얻는다.
            videoBufferInfo.size = sampleSize;
            videoBufferInfo.presentationTimeUs = sampleTimeUs;//비디오의 현재 타임스탬프 값을 설정한다. movieMuxer가 encoding할때 각 비디오/오디오 트랙에 비디오의 frame일 때 트랙의 정렬을 위해서는 이것이 필요한 값이다.
            videoBufferInfo.offset = 0;
            // Sample flags, such as the sync-frame flag, are passed through to the muxer
            // unchanged.
            videoBufferInfo.flags = videoMediaExtractor.getSampleFlags();
            movieMuxer.writeSampleData(movieVideoTrackIndex, buffer, videoBufferInfo);
            //다음프레임으로!
            videoMediaExtractor.advance();
        }
        videoMediaExtractor.unselectTrack(videoTrackIndex);

        //#endregion Video Mux //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


        //#region Audio Mux //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        if(audioTrackIndex != -1)
        {
            // inputAudioMaxDuration is the timestamp offset for the current pass over the audio,
            // and totalTimePerLoop is the output timestamp of the latest sample.
            long inputAudioMaxDuration = 0;
            long audioSampleTime = 0;
            long totalTimePerLoop = 0;
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            audioMediaExtractor.selectTrack(audioTrackIndex);
            //#region  실제 sample 비디오 시작시간까지 오디오 파일을 이동시킨다.////////////////////////////////////////////////////////////////////
            long startTimeUs = (long)(1000000.0f * startSec);
            Log.d(TAG, "startTimeUs" +  startTimeUs);
            Log.d(TAG, "videoDuration" + videoDuration);
            // Seeks to the first sync sample at or after startTimeUs.
            audioMediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            //#endregion
            while (true)
            {
                sampleSize = audioMediaExtractor.readSampleData( buffer, 0);
                if(sampleSize < 0.0f)
                {
                    //#region sample 기간 까지의 오디오를 추출했으나.. 아직 sample 기간이 비디오 기간보다 작기 때문에 다시 무한반복해야한다.
                    if (totalTimePerLoop < videoDuration)
                    {
                        // If the audio ends before the video does, this rewinds to startTimeUs and
                        // starts the next pass where this one stopped. Example: 3 s of audio,
                        // startSec 1 and a 5 s video give stamps 0 to about 2 s, then about 2 to 4
                        // s, then about 4 s onward until a stamp passes 5 s.
                        audioMediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        audioMediaExtractor.selectTrack(audioTrackIndex);
                        inputAudioMaxDuration = totalTimePerLoop;
                        continue;
                    }
                    else
                    {
                        //#region Audio Sample 추출 종료///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                        audioMediaExtractor.unselectTrack(audioTrackIndex);
                        break;
                        //#endregion
                    }
                    //#endregion
                }
                else
                {
                    audioSampleTime = audioMediaExtractor.getSampleTime();
                    audioBufferInfo.size = sampleSize;
                    // The output timestamp is the pass offset plus the distance from the start; an
                    // offset of 2,000,000, a sample at 1,500,000 and a start of 1,000,000 give
                    // 2,500,000.
                    totalTimePerLoop = inputAudioMaxDuration + (audioSampleTime - startTimeUs);
                    audioBufferInfo.presentationTimeUs = totalTimePerLoop;
                    // An audio sample stamped later than videoDuration is not written and the loop
                    // ends, so the audio never runs past the video.
                    if (audioBufferInfo.presentationTimeUs > videoDuration)
                    {
                        audioMediaExtractor.unselectTrack(audioTrackIndex);
                        break;
                    }
                    audioBufferInfo.offset = 0;
                    audioBufferInfo.flags = audioMediaExtractor.getSampleFlags();
                    movieMuxer.writeSampleData(movieAudioTrackIndex, buffer, audioBufferInfo);
                    //다음프레임으로!
                    audioMediaExtractor.advance();
                }
            }
        }

        //#endregion Audio Mux //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        //#region Close All MediaInInfos
        try {
            // stop finalizes the MP4 before release frees the muxer; the two extractors are
            // released in separate tries, so a failure in one does not skip the other.
            movieMuxer.stop();
            movieMuxer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            videoMediaExtractor.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            audioMediaExtractor.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Below API 29 the media scanner is told about the new file; from API 29, clearing
        // IS_PENDING publishes the item.
        if(Build.VERSION.SDK_INT < 29) {
            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{saveFullName}, null, null);
        }else {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING , 0);
            resolver.update (uri , values , null , null);
        }

        //#endregion Close All MediaInInfos /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        buffer.clear();
        // The returned path is built from the public Movies path on every API level.
        return (saveFullName);
    }

    /** media index */
    public boolean MoveCursorPosition(int position, int mediaIndex)
    {
        // Returns false when the position is outside the cursor's rows, for example -1 or the row
        // count.
        return cursorMedias[mediaIndex].moveToPosition(position);
    }

    /** media index*/
    public String GetFilePath(int mediaIndex)
    {
        // Reads the DATA column at the current position, so the cursor must already be on a row.
        int data = cursorMedias[mediaIndex].getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        return cursorMedias[mediaIndex].getString(data);
     }

    /** media index */
    public int GetMediaType(int mediaIndex)
    {
        int mimeTypeColumn = cursorMedias[mediaIndex].getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
        String mimeType = cursorMedias[mediaIndex].getString(mimeTypeColumn);
        // Maps the mime prefix to 1 for video, 2 for image and 0 for anything else.
        if (mimeType.startsWith("video/")) {
            return 1;
        } else  if (mimeType.startsWith("image/")){
            return 2;
        }
        else {
            return 0;
        }
    }

    /** media index */
    public int GetThumbnailWidth(int mediaIndex)
    {
        // The width stored by the last GetThumbnailFromCursor call for this slot, or 0 if there
        // has been none since CreateCursor.
        return thumbnailWidths[mediaIndex];
    }


    /** media index */
    public int GetThumbnailHeight(int mediaIndex)
    {
        // The height stored by the last GetThumbnailFromCursor call for this slot, or 0 if there
        // has been none since CreateCursor.
        return thumbnailHeights[mediaIndex];
    }

    /** media index */
    public boolean moveCursorNext(int mediaIndex)
    {
        // moveToNext returns false once the cursor moves past the last row.
        return cursorMedias[mediaIndex].moveToNext();
    }

    /** media index */
    public boolean moveCursorPrevious(int mediaIndex)
    {
        return cursorMedias[mediaIndex].moveToPrevious();
    }

    /** media index */
    public int GetCursorPosition(int mediaIndex)
    {
        // Returns -1 before the first move, because cursors start before the first row.
        return cursorMedias[mediaIndex].getPosition();
    }

    /** Row count of the first cursor */
    public int GetCursorCount()
    {
        // Uses the first cursor only; every slot runs the same query.
        return cursorMedias[0].getCount();
    }

   /** media index*/
    public ByteBuffer GetThumbnailFromCursorPosition(Activity activity, int cursorPosition, Size mThumbnailSize, int mediaIndex ) throws IOException
    {
        // Positions the slot's cursor and reads the thumbnail of the row it lands on; the cursor
        // stays at that position afterwards.
        cursorMedias[mediaIndex].moveToPosition(cursorPosition);
        return  GetThumbnailFromCursor(activity, mThumbnailSize , mediaIndex);
    }

    /** media index*/
    public ByteBuffer GetThumbnailFromCursor(Activity activity, Size mThumbnailSize, int mediaIndex) throws IOException
    {
                Bitmap _bitmap = null;
        // The row id is appended to the external files URI to address this item.
        int idColumnIndex = cursorMedias[mediaIndex].getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        long id = cursorMedias[mediaIndex].getLong(idColumnIndex);
        Uri external = MediaStore.Files.getContentUri("external");
        Uri contentUri = ContentUris.withAppendedId(external, id);
        // Above API 29 the resolver builds a thumbnail near mThumbnailSize; otherwise the legacy
        // MINI_KIND thumbnail is fetched by id according to the mime type.
        if(Build.VERSION.SDK_INT > 29)
        {
            _bitmap = activity.getApplicationContext().getContentResolver().loadThumbnail(contentUri, mThumbnailSize, null);
        }
        else
        {

            int mimeTypeColumn = cursorMedias[mediaIndex].getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
            String mimeType = cursorMedias[mediaIndex].getString(mimeTypeColumn);
            BitmapFactory.Options op = new BitmapFactory.Options();
            // inSampleSize 2 halves each dimension whenever either requested side is 256 or less;
            // for example, a 200x300 request gets a half-size thumbnail, while a 300x300 request
            // gets full size.
            if(mThumbnailSize.getWidth() > 256 && mThumbnailSize.getHeight() > 256)
            {
                op.inSampleSize  = 1;
            }
            else
            {
                op.inSampleSize  = 2;
            }
            if (mimeType.startsWith("image/"))
            {
                _bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, op);  // MediaStore.Images.Thumbnails.MINI_KIND
            }
            else if (mimeType.startsWith("video/"))
            {
                _bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, op);
            }
        }
        // Raw pixel bytes with no header; callers get the dimensions from GetThumbnailWidth and
        // GetThumbnailHeight, which this call updates.
        ByteBuffer buffer  = ByteBuffer.allocate(_bitmap.getByteCount());

        // copyPixelsToBuffer advances the buffer position to the end of the written pixels.
        _bitmap.copyPixelsToBuffer(buffer);
        thumbnailWidths[mediaIndex] = _bitmap.getWidth();
        thumbnailHeights[mediaIndex] = _bitmap.getHeight();
        // The bitmap is recycled once its pixels are copied, since only the buffer is returned.
        _bitmap.recycle();
        return buffer;
    }

    /** image load to unity */
    protected ByteBuffer GetImageFromURL(String url)
    {
        String imageUri = "file://" + url;
        Bitmap bitmap = null;
        try {
            URL _url = new URL(imageUri);
            bitmap = BitmapFactory.decodeStream(_url.openStream());
        }
        catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        // Eight extra bytes after the pixels hold the width and then the height; for example, a
        // 100x50 bitmap at 4 bytes per pixel gives 20,000 + 8 = 20,008 bytes.
        ByteBuffer buffer  = ByteBuffer.allocate(bitmap.getByteCount() + 4 + 4);
        bitmap.copyPixelsToBuffer(buffer);
        // Both ints are written in the buffer's default big-endian order, right after the pixel
        // bytes.
        buffer.putInt(bitmap.getWidth());
        buffer.putInt(bitmap.getHeight());
        bitmap.recycle();
        return buffer;
    }

    /**
     * Copies the file at url into Pictures/MediaStudio under newName and returns the absolute
     * public path for that name.
     */
    public String saveImage(Activity activity, String url , String newName)
    {
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = null;

       ContentValues values = new ContentValues();
        // From API 29 this inserts a pending MediaStore row under Pictures/MediaStudio, writes the
        // bytes through its descriptor, then clears IS_PENDING.
        if(Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, newName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.TITLE, newName);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MediaStudio");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) Log.e(TAG, "item is null");
            try {
                Log.d(TAG, "Start saveImage");
                ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null);
                if(descriptor == null)
                {
                    Log.d("asdf", "null");
                }
                else
                {
                    Log.d(TAG, "src_path : " + url);
                    // The whole source file is read into memory and written in a single call.
                    byte[] data = Files.readAllBytes(Paths.get( url));
                    Log.d(TAG, "data.length : " + data.length);
                    FileOutputStream sourceStream = new FileOutputStream(descriptor.getFileDescriptor());
                    sourceStream.write(data);
                    sourceStream.close();
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else
        {
            // Below API 29 the file is copied directly into the public folder, and the media
            // scanner is asked to index it.
            String folderToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "MediaStudio";
            File file = new File(folderToSave);
            if(!file.exists()) file.mkdirs();
            // copy
            try {
                File dstPath = new File(file, newName);
                FileOutputStream sourceStream = new FileOutputStream(dstPath);
                byte[] data = Files.readAllBytes(Paths.get( url));
                sourceStream.write(data);
                sourceStream.close();
                MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{dstPath.getAbsolutePath()}, null, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This path is returned on every API level, whether or not the copy succeeded.
        return (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "MediaStudio/" + newName);
    }

}
