import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Gives the image to write, resized as the output tab says, with its aspect kept.
 */
public class ResizeImage {
    private final dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();

    /**
     * The subimage being written when one is set, else the final image; resized to the chosen
     * width or height, or unchanged for "None".
     */
    public Mat resizedMat() {
        Mat mat = dataModelInstance.getDMfinalSubimageMatForResize() != null
                ? dataModelInstance.getDMfinalSubimageMatForResize() : dataModelInstance.getDMMatFinal();
        String option = dataModelInstance.getDMoResizeOpt();
        if (!"Width".equals(option) && !"Height".equals(option)) {
            return mat;
        }
        double size = Double.parseDouble(dataModelInstance.getDMoResizeSize());
        double scale = size / ("Width".equals(option) ? mat.cols() : mat.rows());
        Mat resized = new Mat();
        Imgproc.resize(mat, resized, new Size(Math.round(mat.cols() * scale), Math.round(mat.rows() * scale)), 0, 0,
                scale < 1 ? Imgproc.INTER_AREA : Imgproc.INTER_CUBIC);
        return resized;
    }
}
