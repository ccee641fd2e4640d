// CvImgLib: finds a sheet or board in a picture and corrects its perspective, with OpenCV.
// Bitmaps are read and written through their own Java methods (getPixels / setPixels), as ARGB.
#include <jni.h>
#include <jp_co_belbefen_mx_01_CvImgLib_CvImgLib.h>

#include <algorithm>
#include <cmath>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

namespace {

// Parameter slots, in the order CvImgLib.toArray gives them.
enum { MODE, THRESHOLD, OFFSET_X, OFFSET_Y, BLUR_SIZE, FLAGS };

// What adjustDitectedPoints keeps for getAdjustedImage.
cv::Mat keptImage;
std::vector<cv::Point2f> keptCorners;
int keptParams[6];

cv::Mat readBitmap(JNIEnv *env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    int width = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    int height = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray pixels = env->NewIntArray(width * height);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"),
                        pixels, 0, width, 0, 0, width, height);
    cv::Mat bgr(height, width, CV_8UC3);
    jint *argb = env->GetIntArrayElements(pixels, nullptr);
    for (int y = 0; y < height; y++) {
        cv::Vec3b *row = bgr.ptr<cv::Vec3b>(y);
        for (int x = 0; x < width; x++) {
            unsigned int p = static_cast<unsigned int>(argb[y * width + x]);
            row[x] = cv::Vec3b(p & 0xff, (p >> 8) & 0xff, (p >> 16) & 0xff);
        }
    }
    env->ReleaseIntArrayElements(pixels, argb, JNI_ABORT);
    env->DeleteLocalRef(pixels);
    return bgr;
}

void writeBitmap(JNIEnv *env, jobject bitmap, const cv::Mat &bgr) {
    jclass cls = env->GetObjectClass(bitmap);
    jintArray pixels = env->NewIntArray(bgr.cols * bgr.rows);
    jint *argb = env->GetIntArrayElements(pixels, nullptr);
    for (int y = 0; y < bgr.rows; y++) {
        const cv::Vec3b *row = bgr.ptr<cv::Vec3b>(y);
        for (int x = 0; x < bgr.cols; x++) {
            argb[y * bgr.cols + x] = static_cast<jint>(0xff000000u | (row[x][2] << 16) | (row[x][1] << 8) | row[x][0]);
        }
    }
    env->ReleaseIntArrayElements(pixels, argb, 0);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"),
                        pixels, 0, bgr.cols, 0, 0, bgr.cols, bgr.rows);
    env->DeleteLocalRef(pixels);
}

// Orders four corners clockwise (y grows downwards) starting at the top-left one.
std::vector<cv::Point2f> orderCorners(std::vector<cv::Point2f> corners) {
    cv::Point2f centre(0, 0);
    for (const cv::Point2f &p : corners) centre += p * 0.25f;
    std::sort(corners.begin(), corners.end(), [&centre](const cv::Point2f &a, const cv::Point2f &b) {
        return std::atan2(a.y - centre.y, a.x - centre.x) < std::atan2(b.y - centre.y, b.x - centre.x);
    });
    size_t first = 0;
    for (size_t i = 1; i < corners.size(); i++) {
        if (corners[i].x + corners[i].y < corners[first].x + corners[first].y) first = i;
    }
    std::rotate(corners.begin(), corners.begin() + first, corners.end());
    return corners;
}

// The largest convex four-sided outline in the binary picture that covers more than minArea.
bool largestQuadrangle(const cv::Mat &binary, double minArea, std::vector<cv::Point> &best) {
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    double bestArea = minArea;
    for (const std::vector<cv::Point> &contour : contours) {
        std::vector<cv::Point> polygon;
        cv::approxPolyDP(contour, polygon, 0.02 * cv::arcLength(contour, true), true);
        double area = std::fabs(cv::contourArea(polygon));
        if (polygon.size() == 4 && cv::isContourConvex(polygon) && area > bestArea) {
            bestArea = area;
            best = polygon;
        }
    }
    return !best.empty();
}

double distance(const cv::Point2f &a, const cv::Point2f &b) {
    return std::hypot(a.x - b.x, a.y - b.y);
}

double cross(const cv::Point2f &a, const cv::Point2f &b, const cv::Point2f &c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
}

int oddSize(int size) {
    return std::max(3, size | 1);
}

// Evens the page: the background, found by closing away the strokes and blurring, is divided
// out, then the strokes are darkened. Both grow with the level (0-6, 3 the standard). Light
// greys left on the page are whitened unless underline mode keeps thin dark lines.
cv::Mat evenPage(const cv::Mat &page, int level, bool keepLines) {
    level = std::min(6, std::max(0, level));
    int shortSide = std::min(page.cols, page.rows);
    int size = oddSize(shortSide * (level + 2) / 40);
    cv::Mat background;
    cv::morphologyEx(page, background, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(size, size)));
    cv::blur(background, background, cv::Size(size, size));
    cv::Mat even;
    cv::divide(page, background, even, 255.0);
    double gain = 1.0 + 0.25 * level;
    cv::Mat result;
    even.convertTo(result, -1, gain, 255.0 * (1.0 - gain));

    cv::Mat grey;
    cv::cvtColor(even, grey, cv::COLOR_BGR2GRAY);
    cv::Mat light = grey > 235 - 5 * level;
    cv::Mat lines = cv::Mat::zeros(grey.size(), CV_8U);
    if (keepLines) {
        cv::Mat dark = grey < 250;
        int length = std::max(3, shortSide / 15);
        cv::Mat horizontal, vertical;
        cv::morphologyEx(dark, horizontal, cv::MORPH_OPEN, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(length, 1)));
        cv::morphologyEx(dark, vertical, cv::MORPH_OPEN, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(1, length)));
        lines = horizontal | vertical;
        light &= ~lines;
    }
    result.setTo(cv::Scalar(255, 255, 255), light);
    cv::Mat darker = result * 0.5;
    darker.copyTo(result, lines);
    return result;
}

}  // namespace

JNIEXPORT jstring JNICALL Java_jp_co_belbefen_mx_101_CvImgLib_CvImgLib_openCVVersionString(JNIEnv *env, jclass) {
    return env->NewStringUTF(CV_VERSION);
}

JNIEXPORT jboolean JNICALL Java_jp_co_belbefen_mx_101_CvImgLib_CvImgLib_ditectCornerPoint(
        JNIEnv *env, jclass, jobject image, jintArray param, jintArray out) {
    cv::Mat picture = readBitmap(env, image);
    jint params[6];
    env->GetIntArrayRegion(param, 0, 6, params);
    // Live frames (mode 4) are searched on a copy at most 640 pixels long.
    double scale = 1.0;
    if (params[MODE] == 4 && std::max(picture.cols, picture.rows) > 640) {
        scale = 640.0 / std::max(picture.cols, picture.rows);
        cv::resize(picture, picture, cv::Size(), scale, scale, cv::INTER_AREA);
    }
    cv::Mat grey;
    cv::cvtColor(picture, grey, cv::COLOR_BGR2GRAY);
    cv::GaussianBlur(grey, grey, cv::Size(5, 5), 0);
    double minArea = 0.05 * picture.cols * picture.rows;
    std::vector<cv::Point> quad;
    // A light sheet on a darker ground first; else its edges.
    cv::Mat binary;
    cv::threshold(grey, binary, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    int light = cv::countNonZero(binary);
    bool split = light > 0 && light < static_cast<int>(binary.total());
    if (!split || !largestQuadrangle(binary, minArea, quad)) {
        cv::Mat edges;
        cv::Canny(grey, edges, 50, 150);
        cv::dilate(edges, edges, cv::Mat());
        if (!largestQuadrangle(edges, minArea, quad)) {
            return JNI_FALSE;
        }
    }
    std::vector<cv::Point2f> corners;
    for (const cv::Point &p : quad) corners.push_back(cv::Point2f(p.x / scale, p.y / scale));
    corners = orderCorners(corners);
    jint result[9];
    for (int i = 0; i < 4; i++) {
        result[2 * i] = static_cast<jint>(std::lround(corners[i].x));
        result[2 * i + 1] = static_cast<jint>(std::lround(corners[i].y));
    }
    result[8] = static_cast<jint>(std::lround(std::atan2(corners[1].y - corners[0].y, corners[1].x - corners[0].x) * 180.0 / CV_PI));
    env->SetIntArrayRegion(out, 0, 9, result);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_belbefen_mx_101_CvImgLib_CvImgLib_adjustDitectedPoints(
        JNIEnv *env, jclass, jobject image, jintArray param, jintArray vertices, jintArray dst) {
    cv::Mat picture = readBitmap(env, image);
    jint points[8];
    env->GetIntArrayRegion(vertices, 0, 8, points);
    std::vector<cv::Point2f> corners;
    for (int i = 0; i < 4; i++) {
        float x = std::min(std::max(points[2 * i], 0), picture.cols - 1);
        float y = std::min(std::max(points[2 * i + 1], 0), picture.rows - 1);
        corners.push_back(cv::Point2f(x, y));
    }
    corners = orderCorners(corners);
    for (int i = 0; i < 4; i++) {
        if (std::fabs(cross(corners[i], corners[(i + 1) % 4], corners[(i + 2) % 4])) < 1.0) {
            return JNI_FALSE;
        }
    }
    // The size comes from the corners alone, so every variant of one picture has the same size.
    int width = static_cast<int>(std::lround((distance(corners[0], corners[1]) + distance(corners[3], corners[2])) / 2));
    int height = static_cast<int>(std::lround((distance(corners[0], corners[3]) + distance(corners[1], corners[2])) / 2));
    if (width < 1 || height < 1) {
        return JNI_FALSE;
    }
    keptImage = picture;
    keptCorners = corners;
    env->GetIntArrayRegion(param, 0, 6, keptParams);
    jint size[2] = {width, height};
    env->SetIntArrayRegion(dst, 0, 2, size);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_belbefen_mx_101_CvImgLib_CvImgLib_getAdjustedImage(
        JNIEnv *env, jclass, jobject image) {
    if (keptImage.empty()) {
        return JNI_FALSE;
    }
    jclass cls = env->GetObjectClass(image);
    int width = env->CallIntMethod(image, env->GetMethodID(cls, "getWidth", "()I"));
    int height = env->CallIntMethod(image, env->GetMethodID(cls, "getHeight", "()I"));
    std::vector<cv::Point2f> target = {
            cv::Point2f(0, 0), cv::Point2f(width - 1, 0), cv::Point2f(width - 1, height - 1), cv::Point2f(0, height - 1)};
    cv::Mat page;
    cv::warpPerspective(keptImage, page, cv::getPerspectiveTransform(keptCorners, target), cv::Size(width, height),
                        cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    // Photo mode (offsetX 2) keeps the photo's own colours.
    if (keptParams[OFFSET_X] != 2) {
        page = evenPage(page, keptParams[BLUR_SIZE], keptParams[FLAGS] == 1);
    }
    writeBitmap(env, image, page);
    return JNI_TRUE;
}
