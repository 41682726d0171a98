/*
 * calveNix: the native side of PrintJob and PrintGraphics.
 *
 * A job's device is a cairo PDF surface: each job is drawn into <title>.pdf, which stands in for
 * the printer. Java knows a job by a small handle (its slot in the job table plus one, never a
 * pointer), kept in the mDeviceHandle field of PrintJob and of each PrintGraphics.
 */

#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <cairo.h>
#include <cairo-pdf.h>

#define MAX_JOBS 64
#define PAGE_WIDTH 595 /* A4 at 72 units an inch */
#define PAGE_HEIGHT 842
#define RESOLUTION 72
#define FRAME 1 /* as PrintGraphics.FRAME, FILL and OPEN */
#define FILL 2
#define OPEN 3

typedef struct {
    cairo_surface_t *surface;
    cairo_t *cr;
    int color, xorColor; /* 0xRRGGBB */
    int xorMode, inPath;
} Job;

static Job jobs[MAX_JOBS];

#define PJ(type, name) JNIEXPORT type JNICALL Java_calveNix_PrintJob_##name
#define PG(name) JNIEXPORT void JNICALL Java_calveNix_PrintGraphics_##name

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static jint intField(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static jobject objectField(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, obj, field(env, obj, name, sig));
}

/* The job of a PrintJob or PrintGraphics, or NULL once it has ended. */
static Job *jobOf(JNIEnv *env, jobject obj)
{
    jint handle = intField(env, obj, "mDeviceHandle");

    if (handle < 1 || handle > MAX_JOBS || jobs[handle - 1].cr == NULL)
        return NULL;
    return &jobs[handle - 1];
}

static void setDeviceHandle(JNIEnv *env, jobject obj, jint handle)
{
    (*env)->SetIntField(env, obj, field(env, obj, "mDeviceHandle", "I"), handle);
}

/* Sets the source and operator from the colour and the mode. */
static void applyColor(Job *j)
{
    int rgb = j->xorMode ? j->color ^ j->xorColor : j->color;

    cairo_set_operator(j->cr, j->xorMode ? CAIRO_OPERATOR_DIFFERENCE : CAIRO_OPERATOR_OVER);
    cairo_set_source_rgb(j->cr, (rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0);
}

/* Paints the new page white like paper; the drawing state stays as it was. */
static void whitePage(Job *j)
{
    cairo_save(j->cr);
    cairo_reset_clip(j->cr);
    cairo_identity_matrix(j->cr);
    cairo_set_operator(j->cr, CAIRO_OPERATOR_OVER);
    cairo_set_source_rgb(j->cr, 1, 1, 1);
    cairo_paint(j->cr);
    cairo_restore(j->cr);
}

/*
 * A shape's path is built between begin and end. Outlines are moved by half a unit so that the
 * line covers the units right of and below its coordinates, as in AWT. Inside a clip path the
 * shape only adds its path.
 */
static void begin(Job *j, int mode)
{
    cairo_save(j->cr);
    if (!j->inPath) {
        cairo_new_path(j->cr);
        if (mode != FILL)
            cairo_translate(j->cr, 0.5, 0.5);
    }
    cairo_new_sub_path(j->cr);
}

static void end(Job *j, int mode)
{
    if (!j->inPath) {
        if (mode == FILL)
            cairo_fill(j->cr);
        else
            cairo_stroke(j->cr);
    }
    cairo_restore(j->cr);
}

/* Adds the arc of the ellipse in the box, counter-clockwise on the page from angle a1 to a2. */
static void ellipseArc(cairo_t *cr, double x, double y, double w, double h, double a1, double a2)
{
    if (w <= 0 || h <= 0)
        return;
    cairo_save(cr);
    cairo_translate(cr, x + w / 2, y + h / 2);
    cairo_scale(cr, w / 2, h / 2);
    cairo_arc_negative(cr, 0, 0, 1, a1, a2);
    cairo_restore(cr);
}

PJ(jboolean, mRequestPrintJob)(JNIEnv *env, jobject self, jstring title, jobject props)
{
    const char *name;
    char *file;
    cairo_surface_t *surface;
    int i;

    if (title == NULL)
        return JNI_FALSE;
    for (i = 0; i < MAX_JOBS && jobs[i].cr != NULL; i++)
        ;
    if (i == MAX_JOBS)
        return JNI_FALSE;
    name = (*env)->GetStringUTFChars(env, title, NULL);
    file = malloc(strlen(name) + 5);
    strcat(strcpy(file, name), ".pdf");
    (*env)->ReleaseStringUTFChars(env, title, name);
    surface = cairo_pdf_surface_create(file, PAGE_WIDTH, PAGE_HEIGHT);
    free(file);
    if (cairo_surface_status(surface) != CAIRO_STATUS_SUCCESS) {
        cairo_surface_destroy(surface);
        return JNI_FALSE;
    }
    memset(&jobs[i], 0, sizeof(Job));
    jobs[i].surface = surface;
    jobs[i].cr = cairo_create(surface);
    cairo_set_line_width(jobs[i].cr, 1);
    cairo_set_fill_rule(jobs[i].cr, CAIRO_FILL_RULE_EVEN_ODD);
    whitePage(&jobs[i]);
    applyColor(&jobs[i]);
    setDeviceHandle(env, self, i + 1);
    return JNI_TRUE;
}

PJ(jint, mGetPageWidth)(JNIEnv *env, jobject self) { return PAGE_WIDTH; }

PJ(jint, mGetPageHeight)(JNIEnv *env, jobject self) { return PAGE_HEIGHT; }

PJ(jint, mGetPageResolution)(JNIEnv *env, jobject self) { return RESOLUTION; }

PJ(jboolean, mPageBreak)(JNIEnv *env, jobject self)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return JNI_FALSE;
    cairo_show_page(j->cr);
    whitePage(j);
    return cairo_status(j->cr) == CAIRO_STATUS_SUCCESS;
}

PJ(jint, mEnd)(JNIEnv *env, jobject self)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return 0;
    cairo_destroy(j->cr);
    cairo_surface_finish(j->surface);
    cairo_surface_destroy(j->surface);
    j->cr = NULL;
    /* Cleared, so that a second end leaves alone a later job in the same slot. */
    setDeviceHandle(env, self, 0);
    return 1;
}

PG(mSetColor)(JNIEnv *env, jobject self, jint r, jint g, jint b)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return;
    j->color = (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    applyColor(j);
}

PG(mSetMode)(JNIEnv *env, jobject self, jint mode)
{
    Job *j = jobOf(env, self);
    jobject xorColor = objectField(env, self, "mXORColor", "Ljava/awt/Color;");

    if (j == NULL)
        return;
    j->xorMode = mode == 1;
    if (xorColor != NULL)
        j->xorColor = (*env)->CallIntMethod(env, xorColor,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, xorColor), "getRGB", "()I")) & 0xFFFFFF;
    applyColor(j);
}

PG(mSetDeviceClip)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return;
    cairo_reset_clip(j->cr);
    cairo_new_path(j->cr);
    /* An empty rectangle clips everything away. */
    cairo_rectangle(j->cr, x, y, w > 0 ? w : 0, h > 0 ? h : 0);
    cairo_clip(j->cr);
}

PG(mTranslate)(JNIEnv *env, jobject self, jint dx, jint dy)
{
    Job *j = jobOf(env, self);

    if (j != NULL)
        cairo_translate(j->cr, dx, dy);
}

JNIEXPORT jint JNICALL Java_calveNix_PrintGraphics_mBeginPath(JNIEnv *env, jobject self)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return 0;
    cairo_new_path(j->cr);
    j->inPath = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_calveNix_PrintGraphics_mSelectClipPath(JNIEnv *env, jobject self)
{
    Job *j = jobOf(env, self);

    if (j == NULL || !j->inPath)
        return 0;
    j->inPath = 0;
    cairo_clip(j->cr);
    return 1;
}

PG(mLine)(JNIEnv *env, jobject self, jint x1, jint y1, jint x2, jint y2)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return;
    begin(j, FRAME);
    cairo_move_to(j->cr, x1, y1);
    cairo_line_to(j->cr, x2, y2);
    end(j, FRAME);
}

PG(mRect)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint mode)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return;
    begin(j, mode);
    cairo_rectangle(j->cr, x, y, w, h);
    end(j, mode);
}

PG(mRoundRect)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint arcW, jint arcH, jint mode)
{
    Job *j = jobOf(env, self);
    double aw = arcW < w ? arcW : w, ah = arcH < h ? arcH : h;

    if (j == NULL)
        return;
    begin(j, mode);
    if (aw <= 0 || ah <= 0) {
        cairo_rectangle(j->cr, x, y, w, h);
    } else {
        ellipseArc(j->cr, x + w - aw, y, aw, ah, 0, -M_PI / 2);
        ellipseArc(j->cr, x, y, aw, ah, -M_PI / 2, -M_PI);
        ellipseArc(j->cr, x, y + h - ah, aw, ah, M_PI, M_PI / 2);
        ellipseArc(j->cr, x + w - aw, y + h - ah, aw, ah, M_PI / 2, 0);
        cairo_close_path(j->cr);
    }
    end(j, mode);
}

PG(mOval)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint mode)
{
    Job *j = jobOf(env, self);

    if (j == NULL)
        return;
    begin(j, mode);
    ellipseArc(j->cr, x, y, w, h, 0, -2 * M_PI);
    cairo_close_path(j->cr);
    end(j, mode);
}

/* The ray through a point meets the ellipse at this angle of the unit circle it is scaled from. */
static double rayAngle(double x, double y, double w, double h, double px, double py)
{
    return atan2((py - y - h / 2) / h, (px - x - w / 2) / w);
}

PG(mArc)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h,
         jint startX, jint startY, jint endX, jint endY, jint mode)
{
    Job *j = jobOf(env, self);
    double a1, a2;

    if (j == NULL || w <= 0 || h <= 0)
        return;
    a1 = rayAngle(x, y, w, h, startX, startY);
    a2 = rayAngle(x, y, w, h, endX, endY);
    /* Counter-clockwise on the page; one ray for both gives the whole ellipse. */
    if (a2 >= a1)
        a2 -= 2 * M_PI;
    begin(j, mode);
    if (mode == FILL)
        cairo_move_to(j->cr, x + w / 2.0, y + h / 2.0);
    ellipseArc(j->cr, x, y, w, h, a1, a2);
    if (mode == FILL)
        cairo_close_path(j->cr);
    end(j, mode);
}

PG(mPolygon)(JNIEnv *env, jobject self, jintArray xs, jintArray ys, jint n, jint mode)
{
    Job *j = jobOf(env, self);
    jint *px, *py;
    int i;

    if (j == NULL || n < 1)
        return;
    px = (*env)->GetIntArrayElements(env, xs, NULL);
    py = (*env)->GetIntArrayElements(env, ys, NULL);
    begin(j, mode);
    for (i = 0; i < n; i++)
        cairo_line_to(j->cr, px[i], py[i]);
    if (mode != OPEN)
        cairo_close_path(j->cr);
    end(j, mode);
    (*env)->ReleaseIntArrayElements(env, xs, px, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ys, py, JNI_ABORT);
}

/* Java's logical font names, in the kind of face fontconfig knows them by. */
static const char *faceOf(const char *name)
{
    static const char *logical[][2] = {
        {"Serif", "serif"}, {"SansSerif", "sans-serif"}, {"Dialog", "sans-serif"},
        {"Monospaced", "monospace"}, {"DialogInput", "monospace"}};
    int i;

    for (i = 0; i < (int) (sizeof(logical) / sizeof(logical[0])); i++)
        if (strcasecmp(name, logical[i][0]) == 0)
            return logical[i][1];
    return name;
}

JNIEXPORT void JNICALL Java_calveNix_PrintGraphics_mDrawString(JNIEnv *env, jobject self, jstring s, jint x, jint y)
{
    Job *j = jobOf(env, self);
    int ext = objectField(env, self, "mExtFaceName", "Ljava/lang/String;") != NULL;
    jstring face = objectField(env, self, ext ? "mExtFaceName" : "mFaceName", "Ljava/lang/String;");
    jstring widthStr = ext ? objectField(env, self, "mExtWidthStr", "Ljava/lang/String;") : NULL;
    int style = intField(env, self, ext ? "mExtStyle" : "mStyle");
    int size = intField(env, self, ext ? "mExtSize" : "mSize");
    int width = ext ? intField(env, self, "mExtWidth") : 0;
    const char *name, *text;
    cairo_text_extents_t extents;
    cairo_matrix_t matrix;

    if (j == NULL || s == NULL)
        return;
    name = face != NULL ? (*env)->GetStringUTFChars(env, face, NULL) : NULL;
    cairo_select_font_face(j->cr, name != NULL ? faceOf(name) : "sans-serif",
        style & 2 ? CAIRO_FONT_SLANT_ITALIC : CAIRO_FONT_SLANT_NORMAL,
        style & 1 ? CAIRO_FONT_WEIGHT_BOLD : CAIRO_FONT_WEIGHT_NORMAL);
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, face, name);
    cairo_set_font_size(j->cr, face != NULL ? size : 12);
    if (widthStr != NULL && width > 0) {
        /* Stretched across so that mExtWidthStr would be mExtWidth units wide. */
        text = (*env)->GetStringUTFChars(env, widthStr, NULL);
        cairo_text_extents(j->cr, text, &extents);
        (*env)->ReleaseStringUTFChars(env, widthStr, text);
        if (extents.x_advance > 0) {
            cairo_matrix_init_scale(&matrix, size * width / extents.x_advance, size);
            cairo_set_font_matrix(j->cr, &matrix);
        }
    }
    text = (*env)->GetStringUTFChars(env, s, NULL);
    cairo_move_to(j->cr, x, y);
    if (j->inPath)
        cairo_text_path(j->cr, text);
    else
        cairo_show_text(j->cr, text);
    (*env)->ReleaseStringUTFChars(env, s, text);
}

JNIEXPORT void JNICALL Java_calveNix_PrintGraphics_mDrawImage(JNIEnv *env, jobject self, jintArray pixels,
    jint w, jint h, jint x, jint y, jint rw, jint rh)
{
    Job *j = jobOf(env, self);
    cairo_surface_t *image;
    unsigned char *data;
    jint *px;
    unsigned int p, a;
    int row, col, stride;

    /* A band of height 0 draws nothing: scaling by 0 would break the context for good. */
    if (j == NULL || w <= 0 || h <= 0 || rw <= 0 || rh <= 0)
        return;
    image = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, w, h);
    data = cairo_image_surface_get_data(image);
    stride = cairo_image_surface_get_stride(image);
    px = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (row = 0; row < h; row++)
        for (col = 0; col < w; col++) {
            /* cairo wants the colour premultiplied by alpha. */
            p = px[row * w + col];
            a = p >> 24;
            ((unsigned int *) (data + row * stride))[col] = a << 24 | ((p >> 16 & 255) * a / 255) << 16
                | ((p >> 8 & 255) * a / 255) << 8 | (p & 255) * a / 255;
        }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    cairo_surface_mark_dirty(image);
    begin(j, FILL);
    cairo_rectangle(j->cr, x, y, rw, rh);
    cairo_translate(j->cr, x, y);
    cairo_scale(j->cr, (double) rw / w, (double) rh / h);
    cairo_set_source_surface(j->cr, image, 0, 0);
    cairo_pattern_set_filter(cairo_get_source(j->cr), CAIRO_FILTER_NEAREST);
    end(j, FILL);
    cairo_surface_destroy(image);
}
