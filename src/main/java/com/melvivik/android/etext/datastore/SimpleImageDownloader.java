/*
 * Downloads images over HTTP and can cache each one as a file named by DataStore.md5 of its URL in
 * a shared cache directory. Decoded bitmaps or errors go to a weakly held receiver. One
 * process-wide instance owns a background HandlerThread. Asynchronous requests are posted to that
 * thread's handler, and requests made before its looper is ready wait in a queue that
 * onLooperPrepared drains. The synchronous downloadImage runs the same logic on the caller's
 * thread, and quit stops the thread so the next getInstance builds a new instance.
 */
package com.melvivik.android.etext.datastore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.melvivik.android.etext.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A simple utility class that downloads images from the internet using threads.
 */

public class SimpleImageDownloader {
    private static final String TAG = "SimpleImageDownloader";

    /**
     * Guarded by the class lock through the synchronized static methods.
     */
    private static SimpleImageDownloader instance;
    /**
     * Static and shared by all requests. While null, no request is cached.
     */
    private static File cacheDirectory = null;

    /**
     * Null until the looper is prepared, and again after quit.
     */
    private DownloadHandler downloadHandler;
    /**
     * Guards both the handler check and the queue drain. A request is either posted directly or
     * queued before draining, never left in the queue afterwards.
     */
    private final Object handlerLock = new Object();
    /**
     * Holds requests made before the download handler exists.
     */
    private ConcurrentLinkedQueue<ImageRequest> queuedRequests;

    private final HandlerThread downloadThread = new HandlerThread(TAG,
            Process.THREAD_PRIORITY_BACKGROUND) {
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            synchronized (handlerLock) {
                downloadHandler = new DownloadHandler(getLooper());

                try {
                    ImageRequest request;
                    // Drained under handlerLock, so downloadImage cannot add to the queue while it
                    // empties.
                    while ((request = queuedRequests.poll()) != null) {
                        downloadHandler.postImageRequest(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private SimpleImageDownloader() {
        downloadThread.start();
        queuedRequests = new ConcurrentLinkedQueue<ImageRequest>();
    }

    public synchronized static SimpleImageDownloader getInstance() {
        if (instance == null) {
            instance = new SimpleImageDownloader();
        }

        return instance;
    }

    /**
     * Asynchronous: the request runs on the download thread, and results arrive only through its
     * receiver.
     */
    public void downloadImage(ImageRequest request) {
        synchronized (handlerLock) {
            if (downloadHandler != null) {
                downloadHandler.postImageRequest(request);
            } else {
                queuedRequests.add(request);
            }
        }
    }

    /**
     * Synchronous and without a receiver, so only the file matters. It returns null when caching
     * is off or the cache directory is unset, even after a successful download.
     */
    public File downloadImage(String url, boolean cache) {
        ImageRequest request = new ImageRequest(url, cache, null, null);
        File result = downloadImageNow(request);
        Log.d(TAG, "Downloaded image at " + url + " with result: " + result);
        return result;
    }

    public static void setCacheDirectory(File directory) {
        SimpleImageDownloader.cacheDirectory = directory;
    }

    /**
     * Stops the thread and clears the instance so getInstance creates a fresh one.
     */
    public synchronized static void quit() {
        if (instance != null) {
            instance.quitThread();
            instance = null;
        }
    }

    private void quitThread() {
        downloadThread.quit();
        downloadHandler = null;
    }

    private static File downloadImageNow(ImageRequest request) {
        File cachedFile = null;
        // The cache is used only when a directory is set and the request asks for caching.
        if (cacheDirectory != null && request.isCached()) {
            String md5name = DataStore.md5(request.getUrl());
            cachedFile = new File(cacheDirectory, md5name);

            // An existing cached file is reused only when a receiver is present. Without one,
            // control falls through to the network download, which rewrites the file.
            if (cachedFile.exists()) {
                ImageReceiver receiver = request.getImageReceiver();
                if (receiver != null) {
                    InputStream cachedFileIn = null;
                    try {
                        cachedFileIn = new FileInputStream(cachedFile);
                        Bitmap cachedBitmap = BitmapFactory.decodeStream(cachedFileIn);
                        if (cachedBitmap != null) {
                            receiver.onImageReceived(request, cachedBitmap);
                            return cachedFile;
                        }
                        // An undecodable cached file is deleted and the image is downloaded again.
                        cachedFile.delete();
                    } catch (Exception e) {
                        // A read failure is reported and ends the request with no network attempt.
                        receiver.onImageError(request, e);
                        return null;
                    } finally {
                        if (cachedFileIn != null)
                            try {
                                cachedFileIn.close();
                            } catch (IOException e) {
                            }
                    }
                }
            }
        }

        // Download the image
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // Only a 10-second read timeout is set; the connect timeout is left unchanged.
            httpURLConnection.setReadTimeout(10000);
            InputStream input = new BufferedInputStream(httpURLConnection.getInputStream());
            // With caching, the whole response is written to the file first, and the bitmap is
            // then decoded from that file.
            if (cachedFile != null) {
                OutputStream output = new BufferedOutputStream(new FileOutputStream(cachedFile));

                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, count);
                    }

                    output.close();
                } catch (IOException e) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                    cachedFile.delete();
                    cachedFile = null;
                    throw e;
                }

                ImageReceiver receiver = request.getImageReceiver();
                if (receiver != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    if (bitmap != null) {
                        receiver.onImageReceived(request, bitmap);
                    } else {
                        // A download that cannot be decoded is deleted, and null is returned.
                        cachedFile.delete();
                        receiver.onImageError(request,
                                new IOException("Could not decode bitmap from cached file"));
                        cachedFile = null;
                    }
                }
            } else {
                // Without caching, the bitmap is decoded straight from the stream. With no
                // receiver, it is recycled at once.
                Bitmap bitmap = BitmapFactory.decodeStream(input);

                ImageReceiver receiver = request.getImageReceiver();
                if (receiver != null) {
                    if (bitmap != null) {
                        receiver.onImageReceived(request, bitmap);
                    } else {
                        receiver.onImageError(request,
                                new IOException("Could not decode bitmap from URL stream"));
                    }
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        } catch (IOException e) {
            ImageReceiver receiver = request.getImageReceiver();
            if (receiver != null) {
                receiver.onImageError(request, e);
            } else {
                Log.w(TAG, "Error downloading image (possibly image not found) " + request.getUrl());
            }
        } finally {
            // The connection is disconnected on every path, including errors.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return cachedFile;
    }

    private static class DownloadHandler extends Handler {
        private static final int DOWNLOAD_IMAGE = 0;

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_IMAGE:
                    ImageRequest request = (ImageRequest) msg.obj;
                    downloadImageNow(request);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        public void postImageRequest(ImageRequest request) {
            // Requests with a null URL are dropped without any callback.
            if (request.getUrl() != null) {
                sendMessage(obtainMessage(DOWNLOAD_IMAGE, request));
            }
        }
    }

    public static class ImageRequest {
        private String url;
        private boolean isCached;
        /**
         * Weak, so a pending request does not keep its receiver alive. Once the receiver is
         * collected, results are dropped.
         */
        private WeakReference<ImageReceiver> imageReceiverRef;
        /**
         * Stored only for callers to read back in their callbacks.
         */
        private Object tag;

        public ImageRequest(String url, boolean isCached, Object tag, ImageReceiver imageReceiver) {
            this.url = url;
            this.isCached = isCached;
            this.imageReceiverRef = new WeakReference<ImageReceiver>(imageReceiver);
            this.tag = tag;
        }

        public String getUrl() {
            return url;
        }

        public boolean isCached() {
            return isCached;
        }

        public ImageReceiver getImageReceiver() {
            return imageReceiverRef.get();
        }

        public Object getTag() {
            return tag;
        }
    }

    /**
     * Callbacks run on the thread that handles the request: the download thread for queued
     * requests.
     */
    public interface ImageReceiver {
        public void onImageReceived(ImageRequest request, Bitmap bitmap);

        public void onImageError(ImageRequest request, Exception e);
    }
}
