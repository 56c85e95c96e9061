package com.gallanex.visualizer;

/**
 * Hands the recorder's FFT data to the visualizer of the record screen shown now.
 */
public class VisualizerManager {
    private static VisualizerManager instance;
    private VisualizerView visualizerView;

    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    public void setVisualizerView(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    public void updateVisualizer(double[] fft) {
        if (visualizerView != null) {
            visualizerView.updateVisualizer(fft);
        }
    }
}
