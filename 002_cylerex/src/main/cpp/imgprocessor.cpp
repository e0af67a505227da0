// Native image processing for PhotoAnalyzer and TestActivity (library "imgprocessor").
// Bitmaps are read and written through Java calls (getPixels/setPixels/createBitmap) rather than
// libjnigraphics, so the same code runs on a device and on a desktop JVM.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <string>
#include <vector>

namespace {

// ARGB ints in little-endian memory are the bytes B, G, R, A: a CV_8UC4 BGRA image.
bool bitmapToMat(JNIEnv *env, jobject bitmap, cv::Mat &out) {
    if (bitmap == nullptr) return false;
    jclass cls = env->GetObjectClass(bitmap);
    jint w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    jint h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    if (env->ExceptionCheck() || w <= 0 || h <= 0) return false;
    jintArray pixels = env->NewIntArray(w * h);
    if (pixels == nullptr) return false;
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"),
                        pixels, 0, w, 0, 0, w, h);
    if (env->ExceptionCheck()) return false;
    out.create(h, w, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint *>(out.data));
    env->DeleteLocalRef(pixels);
    return true;
}

// A new ARGB_8888 Bitmap holding the BGRA image.
jobject matToBitmap(JNIEnv *env, const cv::Mat &bgra) {
    jclass bitmapCls = env->FindClass("android/graphics/Bitmap");
    jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
    if (bitmapCls == nullptr || configCls == nullptr) return nullptr;
    jobject argb8888 = env->GetStaticObjectField(
        configCls, env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = env->CallStaticObjectMethod(
        bitmapCls,
        env->GetStaticMethodID(bitmapCls, "createBitmap",
                               "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
        bgra.cols, bgra.rows, argb8888);
    if (env->ExceptionCheck() || bitmap == nullptr) return nullptr;
    cv::Mat c = bgra.isContinuous() ? bgra : bgra.clone();
    jint n = c.rows * c.cols;
    jintArray pixels = env->NewIntArray(n);
    if (pixels == nullptr) return nullptr;
    env->SetIntArrayRegion(pixels, 0, n, reinterpret_cast<const jint *>(c.data));
    env->CallVoidMethod(bitmap, env->GetMethodID(bitmapCls, "setPixels", "([IIIIIII)V"),
                        pixels, 0, c.cols, 0, 0, c.cols, c.rows);
    env->DeleteLocalRef(pixels);
    if (env->ExceptionCheck()) return nullptr;
    return bitmap;
}

// Text/background separation: black text on a white background, same size as the input.
// A text pixel differs from the local background (the median of a window larger than the letters,
// so either polarity counts) and belongs to a thin stroke (top-hat / black-hat), which leaves
// out plain coloured boxes and their edges.
cv::Mat separateText(const cv::Mat &bgra) {
    cv::Mat gray, background, diff, top, black, bin;
    cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
    cv::medianBlur(gray, gray, 3);  // sensor noise
    int side = std::min(gray.cols, gray.rows);
    // OpenCV's median takes windows up to 255 pixels.
    cv::medianBlur(gray, background, std::min(255, std::max(31, side / 4) | 1));
    cv::absdiff(gray, background, diff);
    int stroke = std::max(15, side / 30) | 1;
    cv::Mat kernel = cv::getStructuringElement(cv::MORPH_RECT, cv::Size(stroke, stroke));
    cv::morphologyEx(gray, top, cv::MORPH_TOPHAT, kernel);
    cv::morphologyEx(gray, black, cv::MORPH_BLACKHAT, kernel);
    cv::threshold(cv::min(diff, cv::max(top, black)), bin, 25, 255, cv::THRESH_BINARY_INV);
    cv::Mat out;
    cv::cvtColor(bin, out, cv::COLOR_GRAY2BGRA);
    return out;
}

uchar median(std::vector<uchar> &v) {
    std::nth_element(v.begin(), v.begin() + v.size() / 2, v.end());
    return v[v.size() / 2];
}

// Background colour of an area: Otsu splits its pixels in two classes; the class that holds most
// of the area's border is the background, and its per-channel median is the colour.
cv::Vec4b backgroundColor(const cv::Mat &area) {
    cv::Mat gray, cls;
    cv::cvtColor(area, gray, cv::COLOR_BGRA2GRAY);
    cv::threshold(gray, cls, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    int light = 0, border = 0;
    for (int y = 0; y < cls.rows; y++) {
        for (int x = 0; x < cls.cols; x++) {
            if (y == 0 || x == 0 || y == cls.rows - 1 || x == cls.cols - 1) {
                border++;
                if (cls.at<uchar>(y, x)) light++;
            }
        }
    }
    uchar bg = light * 2 >= border ? 255 : 0;
    std::vector<uchar> ch[4];
    for (int y = 0; y < area.rows; y++) {
        for (int x = 0; x < area.cols; x++) {
            if (cls.at<uchar>(y, x) != bg) continue;
            const cv::Vec4b &p = area.at<cv::Vec4b>(y, x);
            for (int i = 0; i < 4; i++) ch[i].push_back(p[i]);
        }
    }
    if (ch[0].empty()) return area.at<cv::Vec4b>(0, 0);
    return cv::Vec4b(median(ch[0]), median(ch[1]), median(ch[2]), median(ch[3]));
}

std::string base64(const std::vector<uchar> &data) {
    static const char table[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::string out;
    out.reserve((data.size() + 2) / 3 * 4);
    size_t i = 0;
    for (; i + 2 < data.size(); i += 3) {
        unsigned v = (data[i] << 16) | (data[i + 1] << 8) | data[i + 2];
        out += table[v >> 18];
        out += table[(v >> 12) & 63];
        out += table[(v >> 6) & 63];
        out += table[v & 63];
    }
    if (i < data.size()) {
        unsigned v = data[i] << 16;
        if (i + 1 < data.size()) v |= data[i + 1] << 8;
        out += table[v >> 18];
        out += table[(v >> 12) & 63];
        out += i + 1 < data.size() ? table[(v >> 6) & 63] : '=';
        out += '=';
    }
    return out;
}

jobject preprocess(JNIEnv *env, jobject bitmap) {
    cv::Mat bgra;
    if (!bitmapToMat(env, bitmap, bgra)) return nullptr;
    try {
        return matToBitmap(env, separateText(bgra));
    } catch (const std::exception &) {  // a C++ exception must not reach the JVM
        return nullptr;
    }
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_initializeNative(JNIEnv *env, jobject, jobject bitmap) {
    cv::Mat bgra;
    if (!bitmapToMat(env, bitmap, bgra)) return 0;
    return reinterpret_cast<jlong>(new cv::Mat(bgra));
}

JNIEXPORT void JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_cleanUpNative(JNIEnv *, jobject, jlong addr) {
    delete reinterpret_cast<cv::Mat *>(addr);
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_generateBitmapNative(JNIEnv *env, jobject thiz,
                                                                  jobjectArray areas) {
    jfieldID addrField = env->GetFieldID(env->GetObjectClass(thiz), "mNativeAddr", "J");
    if (addrField == nullptr) return nullptr;
    auto *source = reinterpret_cast<cv::Mat *>(env->GetLongField(thiz, addrField));
    if (source == nullptr) return nullptr;
    cv::Mat out = source->clone();
    jclass rectCls = env->FindClass("android/graphics/Rect");
    jfieldID left = env->GetFieldID(rectCls, "left", "I");
    jfieldID top = env->GetFieldID(rectCls, "top", "I");
    jfieldID right = env->GetFieldID(rectCls, "right", "I");
    jfieldID bottom = env->GetFieldID(rectCls, "bottom", "I");
    jsize n = areas == nullptr ? 0 : env->GetArrayLength(areas);
    for (jsize i = 0; i < n; i++) {
        jobject r = env->GetObjectArrayElement(areas, i);
        if (r == nullptr) continue;
        int l = env->GetIntField(r, left), t = env->GetIntField(r, top);
        cv::Rect roi = cv::Rect(l, t, env->GetIntField(r, right) - l, env->GetIntField(r, bottom) - t) &
                       cv::Rect(0, 0, out.cols, out.rows);
        env->DeleteLocalRef(r);
        if (roi.empty()) continue;
        // The colour comes from the kept image, so overlapping areas do not mix.
        out(roi).setTo(backgroundColor((*source)(roi)));
    }
    return matToBitmap(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_getBase64Native(JNIEnv *env, jclass, jobject bitmap) {
    cv::Mat bgra, bgr;
    if (!bitmapToMat(env, bitmap, bgra)) return nullptr;
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    std::vector<uchar> jpeg;
    if (!cv::imencode(".jpg", bgr, jpeg, {cv::IMWRITE_JPEG_QUALITY, 100})) return nullptr;
    // One line with no breaks (Base64.NO_WRAP style): it goes into a JSON request as is.
    return env->NewStringUTF(base64(jpeg).c_str());
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_preprocessor(JNIEnv *env, jclass, jobject bitmap) {
    return preprocess(env, bitmap);
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_test_TestActivity_dealPicture(JNIEnv *env, jobject, jobject bitmap) {
    return preprocess(env, bitmap);
}

}  // extern "C"
