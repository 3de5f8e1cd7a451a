// Stand-in for JSR-184 (Mobile 3D Graphics): a real 4x4 row-major matrix, as the game computes with it.
package javax.microedition.m3g;

public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1 : 0;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform t) {
        // Null gives the identity here, where JSR-184 throws NullPointerException.
        if (t == null)
            setIdentity();
        else
            System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++)
                    s += m[i * 4 + k] * t.m[k * 4 + j];
                r[i * 4 + j] = s;
            }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    // angle in degrees about the axis (ax, ay, az)
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle is silently ignored here; JSR-184 throws
        // IllegalArgumentException.
        if (angle == 0 || len == 0)
            return;
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1 - c;
        Transform r = new Transform();
        r.m[0] = t * ax * ax + c;
        r.m[1] = t * ax * ay - s * az;
        r.m[2] = t * ax * az + s * ay;
        r.m[4] = t * ax * ay + s * az;
        r.m[5] = t * ay * ay + c;
        r.m[6] = t * ay * az - s * ax;
        r.m[8] = t * ax * az - s * ay;
        r.m[9] = t * ay * az + s * ax;
        r.m[10] = t * az * az + c;
        postMultiply(r);
    }

    // Gauss-Jordan inversion; a singular matrix throws ArithmeticException as in JSR-184
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        Transform inv = new Transform();
        float[] b = inv.m;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++)
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col]))
                    pivot = row;
            if (a[pivot * 4 + col] == 0)
                throw new ArithmeticException("singular transform");
            for (int k = 0; k < 4; k++) {
                float tmp = a[col * 4 + k];
                a[col * 4 + k] = a[pivot * 4 + k];
                a[pivot * 4 + k] = tmp;
                tmp = b[col * 4 + k];
                b[col * 4 + k] = b[pivot * 4 + k];
                b[pivot * 4 + k] = tmp;
            }
            float p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                b[col * 4 + k] /= p;
            }
            for (int row = 0; row < 4; row++)
                if (row != col) {
                    float f = a[row * 4 + col];
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        b[row * 4 + k] -= f * b[col * 4 + k];
                    }
                }
        }
        System.arraycopy(b, 0, m, 0, 16);
    }

    // transforms each 4-element column vector in place
    public void transform(float[] vectors) {
        // Trailing elements beyond a multiple of four are skipped; JSR-184 throws
        // IllegalArgumentException instead.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int i = 0; i < 4; i++)
                vectors[v + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
        }
    }
}
