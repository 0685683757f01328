/*
 * Turns slider positions into parameter values for GPUImage filters. A FilterAdjuster picks an
 * Adjuster subclass in its constructor from the filter's runtime type and keeps it.
 * adjust(position) forwards to that adjuster, which computes the value and sets it on the filter.
 * A filter of any other type leaves canAdjust false, and adjust then does nothing. All adjusters
 * except the levels one map positions through range with a level count. A count of 11 means
 * positions 0 to 10; rotation uses 251, so 0 to 250.
 */
package com.draviria.android.whiteandroid.utils;

import android.util.Log;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRotateFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class GPUImageFilterTools {
    public static class FilterAdjuster {
        private final Adjuster<? extends GPUImageFilter> adjuster;

        public FilterAdjuster(GPUImageFilter filter) {
            // The instanceof checks run in order and the first match wins.
            if (filter instanceof GPUImageRotateFilter) {
                adjuster = new RotateAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSharpenFilter) {
                adjuster = new SharpnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageContrastFilter) {
                adjuster = new ContrastAdjuster().filter(filter);
            } else if (filter instanceof GPUImageExposureFilter) {
                adjuster = new BrightnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSaturationFilter) {
                adjuster = new SaturationAdjuster().filter(filter);
            } else if (filter instanceof GPUImageWhiteBalanceFilter) {
                adjuster = new WhiteBalanceAdjuster().filter(filter);
            } else if (filter instanceof GPUImageLevelsFilter) {
                adjuster = new LevelsMinMidAdjuster().filter(filter);
            } else if (filter instanceof GPUImageAlphaBlendFilter) {
                adjuster = new AlphaBlendAdjuster().filter(filter);
            } else {
                adjuster = null;
            }
        }

        public boolean canAdjust() {
            return adjuster != null;
        }

        public void adjust(int position) {
            if (adjuster != null) {
                adjuster.adjust(position);
            }
        }

        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(GPUImageFilter filter) {
                // The cast is unchecked. The constructor pairs each adjuster with its matching
                // filter class, so getFilter returns the expected type.
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int position);

            // Maps a slider position in [0, levelCount - 1] onto [start, end], with the middle position
            // giving defaultValue (or the half-range when defaultValue sits on an end).
            protected float range(int levelCount, int position, float defaultValue, float start, float end) {
                // Integer division: 11 levels give a halfCount of 5, and 251 give 125.
                int halfCount = (levelCount - 1) / 2;
                float value = defaultValue;

                // At the middle position a default strictly inside the range is returned as is
                // (contrast gives 1.0). A default on an end gives half the span: sharpness gives
                // (2 - 0) / 2 = 1, and alpha blend gives 0.5.
                if (halfCount == position) {
                    if (defaultValue == start || defaultValue == end) {
                        value = (end - start) / 2;
                    } else {
                        value = defaultValue;
                    }
                }
                else if (halfCount < position) {
                    // With the default at the top, the value is a fraction of end over the full
                    // position range. Alpha blend at position 8 gives 8/10 * 1 = 0.8.
                    if (end == defaultValue) {
                        value = ((float) position / (halfCount * 2) * end);
                    } else if (start == defaultValue) {
                        // Sharpness goes on over the full range as below the middle: position 6
                        // gives 0 + 6/10 * 2 = 1.2.
                        value = start + (float) position / (halfCount * 2) * (end - start);
                    } else {
                        // This interpolates from the default to end over the upper half. Contrast
                        // at position 8 gives 1 + 3/5 * 0.5 = 1.3, and white balance at 10 gives
                        // 5000 + 1 * 3000 = 8000.
                        value =  defaultValue+((float) (position - halfCount) / halfCount * (end - defaultValue));
                    }
                } else if (halfCount > position) {

                    if (end == defaultValue) {
                        // Alpha blend at position 2 gives 2/10 * (1 - 0) = 0.2.
                        value = ((float) position / (halfCount * 2) * (end - start));
                    } else {
                        if (start < defaultValue) {
                            // This interpolates from start to the default over the lower half.
                            // Contrast at position 2 gives 0.7 + 2/5 * 0.3 = 0.82, and position 0
                            // gives start.
                            value = start + (float) position / halfCount * (defaultValue - start);
                        } else {
                            // This branch is reached when the default equals start, as for
                            // sharpness. Position 2 gives 0 + 2/10 * 2 = 0.4.
                            value = start + (float) position / (halfCount * 2) * (end - start);
                        }
                    }
                }

                return value;
            }
        }

        private class RotateAdjuster extends Adjuster<GPUImageRotateFilter> {
            @Override
            public void adjust(final int position) {
                // With 251 levels, position 125 gives 0, position 250 gives 12.5 and position 0
                // gives -12.5.
                getFilter().setRotate(range(251, position, 0.0f, -12.5F, 12.5F));
            }
        }

        private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {
            @Override
            public void adjust(final int position) {
                getFilter().setSharpness(range(11, position, 0.0f, 0.0F, 2.0F));
            }
        }

        private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
            @Override
            public void adjust(final int position) {
                getFilter().setContrast(range(11, position, 1.0f, 0.7F, 1.5F));
            }
        }

        private class BrightnessAdjuster extends Adjuster<GPUImageExposureFilter> {
            @Override
            public void adjust(final int position) {
                // The range is uneven around 0: position 0 gives -1.0, position 10 gives 0.7, and
                // position 5 gives 0.
                float value = range(11, position, 0.0f, -1.0F, 0.7F);
                LogUtil.i("value", value + "");
                getFilter().setExposure(value);
            }
        }

        private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {
            @Override
            public void adjust(final int position) {
                getFilter().setSaturation(range(11, position, 1.0f, 0.0F, 2.0F));
            }
        }

        private class WhiteBalanceAdjuster extends Adjuster<GPUImageWhiteBalanceFilter> {
            @Override
            public void adjust(final int position) {
                // Position 0 gives 4000, position 5 gives 5000 and position 10 gives 8000.
                getFilter().setTemperature(range(11, position, 5000.0f, 4000.0F, 8000.0F));
            }
        }

        private class LevelsMinMidAdjuster extends Adjuster<GPUImageLevelsFilter> {
            @Override
            public void adjust(final int position) {
                Log.e(getClass().getName(), String.format("position value = %d", position));
                // Scales the input/output levels linearly with position / 10
                final float value = position/10.0f;
                    // Position 0 gives 0, 1, 1, 0, 1; position 10 gives 0.08, 0.75, 0.94, 0.28,
                    // 0.84.
                    getFilter().setMin(0.00f+0.08F*value, 1-0.25F*value, 1-0.06F*value , 0 + 0.28F*value, 1-0.16F*value);
                }
        }

        private class AlphaBlendAdjuster extends Adjuster<GPUImageAlphaBlendFilter> {
            @Override
            public void adjust(final int position) {
                getFilter().setMix(range(11, position, 1.0f, 0.0F, 1.0F));
            }
        }
    }
}
