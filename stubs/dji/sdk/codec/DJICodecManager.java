// A stand-in for the DJI SDK's video decoder, written from the app's callers: it accepts the
// simulated frames and decodes nothing, so the surface keeps what it shows.
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class DJICodecManager {
    public DJICodecManager(Context context, SurfaceTexture surfaceTexture, int width, int height) {
    }

    public void sendDataToDecoder(byte[] videoBuffer, int size) {
    }

    public void cleanSurface() {
    }

    public void destroyCodec() {
    }
}
