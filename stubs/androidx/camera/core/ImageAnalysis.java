// Stand-in for CameraX's ImageAnalysis (camera device; not served here): no frames arrive without a camera.
package androidx.camera.core;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0, STRATEGY_BLOCK_PRODUCER = 1;
    private final int strategy;
    private ImageAnalysis(int strategy) { this.strategy = strategy; }
    public int getBackpressureStrategy() { return strategy; }

    public static final class Builder {
        private int strategy = STRATEGY_KEEP_ONLY_LATEST;
        public Builder setBackpressureStrategy(int strategy) { this.strategy = strategy; return this; }
        public ImageAnalysis build() { return new ImageAnalysis(strategy); }
    }
}
