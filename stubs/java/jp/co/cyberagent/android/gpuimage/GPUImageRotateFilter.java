/*
 * Completes the served GPUImage 1.4.0 library (jp.co.cyberagent.android.gpuimage:gpuimage-library),
 * which has no rotate filter: the straightening filter that GPUImageFilterTools' RotateAdjuster
 * drives through setRotate.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Rotates the image by a small angle about its centre and zooms in just enough that the rotated
 * image still covers the whole output, so no empty corners show.
 */
public class GPUImageRotateFilter extends GPUImageFilter {
    public static final String ROTATE_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "uniform float angle;\n" +
            "uniform float aspectRatio;\n" +
            "uniform float scale;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    vec2 p = inputTextureCoordinate.xy - 0.5;\n" +
            "    p.x *= aspectRatio;\n" +
            "    float s = sin(angle);\n" +
            "    float c = cos(angle);\n" +
            "    p = vec2(c * p.x - s * p.y, s * p.x + c * p.y) / scale;\n" +
            "    p.x /= aspectRatio;\n" +
            "    textureCoordinate = p + 0.5;\n" +
            "}";

    private int mAngleLocation;
    private int mAspectRatioLocation;
    private int mScaleLocation;
    /** In degrees. */
    private float mRotate;

    public GPUImageRotateFilter() {
        this(0.0f);
    }

    public GPUImageRotateFilter(float rotate) {
        super(ROTATE_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        mRotate = rotate;
    }

    @Override
    public void onInit() {
        super.onInit();
        mAngleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mScaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRotate(mRotate);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setRotate(mRotate);
    }

    /**
     * Sets the rotation in degrees; the sign gives the direction.
     */
    public void setRotate(float rotate) {
        mRotate = rotate;
        double angle = Math.toRadians(rotate);
        float aspectRatio = mOutputHeight == 0 ? 1.0f : (float) mOutputWidth / mOutputHeight;
        float sin = (float) Math.abs(Math.sin(angle));
        float cos = (float) Math.abs(Math.cos(angle));
        // The smallest zoom at which the rotated image covers the output rectangle.
        float scale = Math.max(cos + sin / aspectRatio, cos + sin * aspectRatio);
        setFloat(mAngleLocation, (float) angle);
        setFloat(mAspectRatioLocation, aspectRatio);
        setFloat(mScaleLocation, scale);
    }
}
