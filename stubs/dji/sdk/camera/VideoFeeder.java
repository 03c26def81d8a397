// A stand-in for the DJI SDK's video feeder, written from the app's callers: a primary and a
// secondary feed that deliver a frame every FRAME_MILLIS while an aircraft is connected. The
// frames are bytes (a start code, the feed number and a frame count); nothing decodes them.
package dji.sdk.camera;

import dji.sdk.products.Simulation;
import dji.sdk.sdkmanager.DJISDKManager;

public class VideoFeeder {
    public interface VideoDataCallback {
        void onReceive(byte[] videoBuffer, int size);
    }

    private static final int FRAME_MILLIS = 100;
    private static final int FRAME_SIZE = 512;
    private static final VideoFeeder instance = new VideoFeeder();

    private final VideoFeed primaryVideoFeed = new VideoFeed(0);
    private final VideoFeed secondaryVideoFeed = new VideoFeed(1);

    public static VideoFeeder getInstance() {
        return instance;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primaryVideoFeed;
    }

    public VideoFeed getSecondaryVideoFeed() {
        return secondaryVideoFeed;
    }

    public static class VideoFeed {
        private final int number;
        private VideoDataCallback callback;
        private int generation = 0;
        private int frameCount = 0;

        VideoFeed(int number) {
            this.number = number;
        }

        /**
         * Each call starts a new frame loop; the loop of an earlier call ends.
         */
        public void setCallback(VideoDataCallback callback) {
            this.callback = callback;
            final int loop = ++generation;
            Simulation.post(new Runnable() {
                @Override
                public void run() {
                    if (loop != generation || VideoFeed.this.callback == null) {
                        return;
                    }
                    if (DJISDKManager.getInstance().getProduct() != null) {
                        frameCount++;
                        byte[] frame = new byte[FRAME_SIZE];
                        frame[3] = 1;
                        frame[4] = (byte) number;
                        for (int i = 0; i < 4; i++) {
                            frame[5 + i] = (byte) (frameCount >> (24 - 8 * i));
                        }
                        VideoFeed.this.callback.onReceive(frame, frame.length);
                    }
                    Simulation.postDelayed(this, FRAME_MILLIS);
                }
            });
        }
    }
}
