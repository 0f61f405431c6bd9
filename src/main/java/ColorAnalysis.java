/*
 * Estimates the average RGB colour of stamp ink in the data model's final image and shows it in
 * the colour table. The image is turned grey and its 256-bin histogram is searched for up to three
 * local peaks, whose grey levels become background, ink and paper levels. With fewer peaks the
 * levels are spread out, and with none they come from the Otsu dark class. Pixels near the ink
 * level form a mask that is opened, then the RGB pixels under it are averaged. The inner extractor
 * reads the outer class's data model and its single ColorStorage.
 */
import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ColorAnalysis {
    private final dataModel dataModelInstance;
    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor reads the data model through it.
     */
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final ColorStorage colorStorage;

    public ColorAnalysis() {
        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        // A new ColorStorage loads the saved colour list from disk when it is built.
        this.colorStorage = new ColorStorage();
    }

    /**
     * Non-static so it can reach the enclosing instance's data model and colour storage;
     * analyzeStampColor builds a new one per call.
     */
    public class StampColorExtractor {

        /**
         * Returns the mean ink colour as (R, G, B) in 0-255. It returns null when there is no
         * image, when the histogram is not 256 bins, when too few ink pixels remain, or when
         * showing the colour throws. The image is read afresh on each call.
         */
        public Scalar getAverageInkColor() {

            Mat colorMat = dataModelInstance.getDMMatFinal();
            if (colorMat == null || colorMat.empty()) {
                return null;
            }

            Mat rgbImage = new Mat();
            Mat grayImage = new Mat();
            // Converting to RGB first makes the averaged Scalar come out in R, G, B order; grey is
            // then taken from that RGB copy.
            Imgproc.cvtColor(colorMat, rgbImage, Imgproc.COLOR_BGR2RGB);
            Imgproc.cvtColor(rgbImage, grayImage, Imgproc.COLOR_RGB2GRAY);

            int width = grayImage.cols();
            int height = grayImage.rows();
            int totalPixels = width * height;

            // histogram computation
            Mat hist = new Mat();
            MatOfInt histSize = new MatOfInt(256);
            MatOfInt channels = new MatOfInt(0);
            // The upper bound 256 is exclusive, so each of the 256 bins holds exactly one grey
            // level from 0 to 255.
            MatOfFloat histRange = new MatOfFloat(0, 256);

            // An empty Mat as the mask makes every pixel count.
            Imgproc.calcHist(Arrays.asList(grayImage), channels, new Mat(), hist, histSize, histRange);

            float[] histDataFloat = new float[256];
            double[] histData = new double[256];

            if (hist.total() != 256) {
                rgbImage.release();
                grayImage.release();
                hist.release();
                return null;
            }

            // calcHist yields a 256x1 column; it is transposed to one row so the get from (0, 0)
            // fills the array along that row.
            if (hist.rows() == 256 && hist.cols() == 1) {
                Core.transpose(hist, hist);
            }

            hist.get(0, 0, histDataFloat);

            for (int i = 0; i < 256; i++) {
                histData[i] = histDataFloat[i];
            }

            // three main peaks in histogram
            int[] peakIndices = {-1, -1, -1};
            int validPeaks = 0;

            // Each round picks the highest bin that no bin within 5 levels either side exceeds,
            // skipping bins chosen earlier. Example: counts 500 at 10, 300 at 12 and 800 at 100
            // give 100 first, then 10; bin 12 never qualifies because 10 is higher.
            for (int i = 0; i < 3; i++) {
                int maxIdx = -1;
                double maxVal = -1;

                for (int j = 0; j < 256; j++) {
                    if (histData[j] > 0) {
                        boolean isPeak = true;

                        for (int k = j - 5; k <= j + 5; k++) {
                            if (k >= 0 && k < 256 && k != j && histData[k] > histData[j]) {
                                isPeak = false;
                                break;
                            }
                        }

                        if (isPeak && histData[j] > maxVal && !isPeakAssigned(j, peakIndices)) {
                            maxVal = histData[j];
                            maxIdx = j;
                        }
                    }
                }

                // A round that finds nothing leaves every later round empty too, because the
                // candidates only shrink. Found peaks therefore fill the array from the front.
                if (maxIdx != -1) {
                    peakIndices[i] = maxIdx;
                    validPeaks++;
                } else {

                    peakIndices[i] = -1;
                }
            }

            int bgIdx, inkIdx, paperIdx;

            // Check if three peaks have been found
            if (validPeaks >= 3) {

                int[] sortedIndices = peakIndices.clone();
                for (int i = 0; i < sortedIndices.length - 1; i++) {
                    for (int j = i + 1; j < sortedIndices.length; j++) {
                        if (sortedIndices[i] == -1 || (sortedIndices[j] != -1 && sortedIndices[i] > sortedIndices[j])) {
                            int temp = sortedIndices[i];
                            sortedIndices[i] = sortedIndices[j];
                            sortedIndices[j] = temp;
                            }
                    }
                }
                bgIdx = sortedIndices[0];
                inkIdx = sortedIndices[1];
                paperIdx = sortedIndices[2];

            } else if (validPeaks > 0) {

                int[] validIdx = new int[validPeaks];
                int validCount = 0;

                for (int i = 0; i < peakIndices.length; i++) {
                    if (peakIndices[i] != -1) {
                        validIdx[validCount++] = peakIndices[i];
                    }
                }

                Arrays.sort(validIdx);
                bgIdx = validIdx[0];

                // With two peaks, both ink and paper take the higher one: peaks 30 and 90 give
                // background 30, ink 90 and paper 90. With one peak at 220, ink is 270 and paper
                // is clamped to 255.
                if (validCount > 1) {
                    inkIdx = validIdx[validCount / 2];
                    paperIdx = validIdx[validCount - 1];
                } else {
                    inkIdx = bgIdx + 50;
                    paperIdx = bgIdx + 100;

                    if (paperIdx > 255) paperIdx = 255;
                }
            } else {
                //fallback if no peaks found
                Mat thresh = new Mat();
                // With Otsu the 0 is ignored and the threshold is chosen from the image. Pixels
                // above it become 255 and the rest 0, which form the dark class.
                Imgproc.threshold(grayImage, thresh, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

                double darkMean = 0.0;
                // countNonZero counts the bright class, so the remainder is the size of the dark
                // class.
                int darkCount = totalPixels - Core.countNonZero(thresh);

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (thresh.get(y, x)[0] == 0 && darkCount > 0) {
                            darkMean += grayImage.get(y, x)[0];
                        }
                    }
                }

                // The mean grey of the dark class. Dividing by 1 when there are no dark pixels
                // leaves it at 0. A dark mean of 80 gives background 40, ink 80 and paper 120.
                darkMean /= (darkCount > 0 ? darkCount : 1);

                bgIdx = (int)(darkMean * 0.5);
                inkIdx = (int)darkMean;
                paperIdx = (int)(darkMean * 1.5);

                if (paperIdx > 255) paperIdx = 255;

                thresh.release();
            }

            //Mask Creation
            Mat bgMask = new Mat(height, width, CvType.CV_8UC1);
            Mat inkMask = new Mat(height, width, CvType.CV_8UC1);
            Mat paperMask = new Mat(height, width, CvType.CV_8UC1);
            Mat tempMask = new Mat(height, width, CvType.CV_8UC1);

            // An inverse binary threshold sets 255 where the grey value is at or below the given
            // level and 0 elsewhere.
            Imgproc.threshold(grayImage, bgMask, bgIdx + 5, 255, Imgproc.THRESH_BINARY_INV);
            Imgproc.threshold(grayImage, inkMask, inkIdx + 20, 255, Imgproc.THRESH_BINARY_INV);
            Imgproc.threshold(grayImage, paperMask, paperIdx + 5, 255, Imgproc.THRESH_BINARY_INV);
            // tempMask marks grey at or below ink+20, and the next line marks grey above ink-20;
            // the AND keeps the band between them. An ink level of 100 keeps grey values 81 to
            // 120.
            Imgproc.threshold(grayImage, tempMask, inkIdx + 20, 255, Imgproc.THRESH_BINARY_INV);
            Imgproc.threshold(grayImage, inkMask, inkIdx - 20, 255, Imgproc.THRESH_BINARY);
            Core.bitwise_and(tempMask, inkMask, inkMask);

            // Morphological operations to clean up the ink mask
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
            // Erode then dilate (an opening) removes blobs too small for the 2x2 kernel while
            // keeping larger strokes. The default anchor of an even kernel is off centre, so the
            // dilation takes the opposite one; otherwise the mask would shift one pixel onto paper.
            Imgproc.erode(inkMask, inkMask, kernel);
            Imgproc.dilate(inkMask, inkMask, kernel, new Point(0, 0));

            double redSum = 0.0, greenSum = 0.0, blueSum = 0.0;
            // Counted after the opening, so it matches the pixels summed below.
            int inkPixelCount = Core.countNonZero(inkMask);

            // sum the RGB values of all pixels in the ink mask
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Thresholding and morphology leave the mask at only 0 or 255, so an exact
                    // compare suffices.
                    if (inkMask.get(y, x)[0] == 255.0) {
                        double[] pixel = rgbImage.get(y, x);
                        if (pixel != null) {
                            redSum += pixel[0];    // R
                            greenSum += pixel[1];  // G
                            blueSum += pixel[2];   // B
                        }
                    }
                }
            }

            // Release Mats
            rgbImage.release();
            grayImage.release();
            hist.release();
            bgMask.release();
            inkMask.release();
            paperMask.release();
            tempMask.release();
            kernel.release();

            // More than 1/200 of the pixels must be ink. A 400x300 image has 120000 pixels, so it
            // needs over 600.
            if (inkPixelCount > totalPixels / 200) {
                try {
                    Scalar inkColor = new Scalar(
                            redSum / inkPixelCount,
                            greenSum / inkPixelCount,
                            blueSum / inkPixelCount
                    );

                    // Truncated for the table only; the returned Scalar keeps the fractional
                    // means.
                    int r = (int) inkColor.val[0];
                    int g = (int) inkColor.val[1];
                    int b = (int) inkColor.val[2];

                    // show the average ink color in the color table
                    colorStorage.showColorTableWithRGB(r, g, b);

                    return inkColor;
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * A linear scan of the three slots; the -1 markers never match, because candidates are 0
         * to 255.
         */
        private boolean isPeakAssigned(int idx, int[] peakIndices) {
            for (int i : peakIndices) {
                if (i == idx) return true;
            }
            return false;
        }
    }

    public Scalar analyzeStampColor() {
        StampColorExtractor extractor = new StampColorExtractor();
        return extractor.getAverageInkColor();
    }

    /**
     * Opens the table, or focuses it if open, with no colour preset.
     */
    public void showColorTable() {
        colorStorage.showColorTable();
    }
}
