/*
 * Texture-coordinate geometry for sampling a decoded SurfaceTexture frame. Matrices are 4x4,
 * column-major, as GLES uniforms take them.
 */
package com.talvonia.hdr;

public final class HDRTextureGeometry {
    private HDRTextureGeometry() {}

    /**
     * Returns a matrix that maps output uv in 0..1 onto the decoder's crop rectangle exactly, so an
     * output of the crop's size samples each source pixel at its centre. The SurfaceTexture
     * transform shrinks its crop by half a texel against filtering bleed; only its orientation
     * (flips and quarter turns) is kept from it. A crop right or bottom of -1 means no crop: the
     * source size from the container applies, and a buffer size of 0 means the buffer is that big.
     */
    public static float[] forPixelCopy(float[] transform, int bufferWidth, int bufferHeight,
            int cropLeft, int cropTop, int cropRight, int cropBottom,
            int sourceWidth, int sourceHeight) {
        int cropWidth = cropRight >= 0 ? cropRight - cropLeft + 1 : sourceWidth;
        int cropHeight = cropBottom >= 0 ? cropBottom - cropTop + 1 : sourceHeight;
        float bufferW = bufferWidth > 0 ? bufferWidth : cropLeft + cropWidth;
        float bufferH = bufferHeight > 0 ? bufferHeight : cropTop + cropHeight;
        // The SurfaceTexture transform is flipV * crop * orientation, and the crop only scales by
        // positive factors, so the orientation's signs can be read back from it.
        float a = sign(transform[0]), b = sign(transform[4]);
        float c = sign(-transform[1]), d = sign(-transform[5]);
        float e = a + b < 0 ? 1 : 0, f = c + d < 0 ? 1 : 0;
        // Rows are counted from the top of the buffer, while t grows from its first row: the
        // bottom edge of the crop sits at 1 - ty after the flip.
        float sx = cropWidth / bufferW, tx = cropLeft / bufferW;
        float sy = cropHeight / bufferH, ty = (bufferH - cropTop - cropHeight) / bufferH;
        float[] matrix = new float[16];
        matrix[0] = sx * a;
        matrix[1] = -sy * c;
        matrix[4] = sx * b;
        matrix[5] = -sy * d;
        matrix[10] = 1;
        matrix[12] = sx * e + tx;
        matrix[13] = 1 - sy * f - ty;
        matrix[15] = 1;
        return matrix;
    }

    private static float sign(float value) {
        return Math.abs(value) < 1e-6f ? 0 : Math.signum(value);
    }
}
