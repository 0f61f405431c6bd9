/*
 * Holds the shared state of the program in one mutable object, read and written only through
 * paired get/set methods: the chosen input file and path, settings kept as strings or boxed
 * Booleans, OpenCV Mat images, bounding-box and subimage bookkeeping, JavaFX rectangles, and image
 * metadata with ICC bytes. No method computes, validates or cross-checks anything; each setter
 * replaces one field and the matching getter returns it. Any rule about which fields go together,
 * or the order they must be filled in, lives with the callers. Objects are handed over by
 * reference, so a list or Mat taken from a getter and then changed is what every later reader
 * sees; only the ICC profile array is copied on the way in and out.
 */
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.Rectangle;

import javax.imageio.metadata.IIOMetadata;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * With no explicit constructor, the default one leaves every String, Mat, boxed Boolean/Integer
 * and uninitialised list null, primitive booleans false and ints zero; only the lists declared
 * with an initializer start as empty ArrayLists.
 */
public class dataModel {

    // Instantiate parent panel 1 declarations
    // File type selection
    private File selectedFile;
    /**
     * Kept apart from selectedFile, and nothing here keeps the two in step; setting one leaves the
     * other as it was.
     */
    private String processingPath;

    // Instantiate parent panel 2 declarations
    // Group default/defaultBypass
    private Boolean ddBypass;

    // Group preprocess
    private String ddTgl;
    /**
     * These preprocess settings are stored as raw strings, so turning them into numbers and
     * checking their range falls to whoever reads them; the setters accept any string, empty or
     * null included.
     */
    private String bgTgl;
    private String pThresh;
    private String pRotI;
    private String pRotF;
    private String pPad;

    // Group detection
    private String dThresh;
    /**
     * The detection settings follow the same string-only storage, so a value such as an empty
     * string reaches the reader unchanged and must be handled there.
     */
    private String dTol;
    private String dMin;
    private String dMax;

    // Group output
    private Boolean oCoreName;

    /**
     * Boxed Booleans start null rather than false; using one directly in an if or with ! before
     * its setter runs unboxes null and throws NullPointerException.
     */
    private Boolean oIncPrefix;
    private Boolean oIncCore;
    private Boolean oIncSuffix;

    /**
     * Null until set; if a caller joins these with + while still unset, Java inserts the four
     * characters null into the result, e.g. null + "_" gives "null_".
     */
    private String oPrefix;
    private String oCore;
    private String oSuffix;
    private String oSep1;
    private String oSep2;
    private String oFileFormat;

    /**
     * Resize option and size are both plain text with no link enforced between them; setting one
     * does not clear or check the other.
     */
    private String oResizeOpt;
    private String oResizeSize;

    private Boolean oOverwrite;
    private Boolean oOutput;
    private String oOutputLoc;

    // Instantiate parent panel 3 declarations
    private Mat matFinal;
    /**
     * Unlike most list fields further down, this one has no initializer, so getDMrelativeFilepaths
     * returns null until a list is set.
     */
    private List<Path> relativeFilepaths;

    // Instantiate parent panel 4 declarations
    private boolean boolInitialLoad;

    // Setters/getters panel 1
    // File type selection
    public void setDMSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }

    public File getDMSelectedFile() {
        return selectedFile;
    }

    public void setDMprocessingPath(String processingPath) {
        this.processingPath = processingPath;
    }

    public String getDMprocessingPath() {
        return processingPath;
    }

    // Setters/getters panel 2
    // Group default/defaultBypass
    public void setDMddBypass(Boolean ddBypass) {
        this.ddBypass = ddBypass;
    }

    public Boolean getDMddBypass() {
        return ddBypass;
    }

    // Group preprocess
    public void setDMddTgl(String ddTgl) {
        this.ddTgl = ddTgl;
    }

    public String getDMddTgl() {
        return ddTgl;
    }

    public void setDMbgTgl(String bgTgl) {
        this.bgTgl = bgTgl;
    }

    public String getDMbgTgl() {
        return bgTgl;
    }

    public void setDMpThreshold(String pThresh) {
        this.pThresh = pThresh;
    }

    public String getDMpThreshold() {
        return pThresh;
    }

    public void setDMpRotI(String pRotI) {
        this.pRotI = pRotI;
    }

    public String getDMpRotI() {
        return pRotI;
    }

    public void setDMpRotF(String pRotF) {
        this.pRotF = pRotF;
    }

    public String getDMpRotF() {
        return pRotF;
    }

    public void setDMpPad(String pPad) {
        this.pPad = pPad;
    }

    public String getDMpPad() {
        return pPad;
    }

    // Group detection
    public void setDMdThreshold(String dThresh) {
        this.dThresh = dThresh;
    }

    public String getDMdThreshold() {
        return dThresh;
    }

    public void setDMdTol(String dTol) {
        this.dTol = dTol;
    }

    public String getDMdTol() {
        return dTol;
    }

    public void setDMdMin(String dMin) {
        this.dMin = dMin;
    }

    public String getDMdMin() {
        return dMin;
    }

    public void setDMdMax(String dMax) {
        this.dMax = dMax;
    }

    public String getDMdMax() {
        return dMax;
    }

    // Group output
    public void setDMoCoreName(Boolean oCoreName) {
        this.oCoreName = oCoreName;
    }

    public Boolean getDMoCoreName() {
        return oCoreName;
    }

    public void setDMoIncPrefix(Boolean oIncPrefix) {
        this.oIncPrefix = oIncPrefix;
    }

    public Boolean getDMoIncPrefix() {
        return oIncPrefix;
    }

    public void setDMoIncCore(Boolean oIncCore) {
        this.oIncCore = oIncCore;
    }

    public Boolean getDMoIncCore() {
        return oIncCore;
    }

    public void setDMoIncSuffix(Boolean oIncSuffix) {
        this.oIncSuffix = oIncSuffix;
    }

    public Boolean getDMoIncSuffix() {
        return oIncSuffix;
    }

    public void setDMoPrefix(String oPrefix) {
        this.oPrefix = oPrefix;
    }

    public String getDMoPrefix() {
        return oPrefix;
    }

    public void setDMoCore(String oCore) {
        this.oCore = oCore;
    }

    public String getDMoCore() {
        return oCore;
    }

    public void setDMoSuffix(String oSuffix) {
        this.oSuffix = oSuffix;
    }

    public String getDMoSuffix() {
        return oSuffix;
    }

    public void setDMoSep1(String oSep1) {
        this.oSep1 = oSep1;
    }

    public String getDMoSep1() {
        return oSep1;
    }

    public void setDMoSep2(String oSep2) {
        this.oSep2 = oSep2;
    }

    public String getDMoSep2() {
        return oSep2;
    }

    public void setDMoFileFormat(String oFileFormat) {
        this.oFileFormat = oFileFormat;
    }

    public String getDMoFileFormat() {
        return oFileFormat;
    }

    public void setDMoResizeOpt(String oResizeOpt) {
        this.oResizeOpt = oResizeOpt;
    }

    public String getDMoResizeOpt() {
        return oResizeOpt;
    }

    public void setDMoResizeSize(String oResizeSize) {
        this.oResizeSize = oResizeSize;
    }

    public String getDMoResizeSize() {
        return oResizeSize;
    }

    public void setDMoOverwrite(Boolean oOverwrite) {
        this.oOverwrite = oOverwrite;
    }

    public Boolean getDMoOverwrite() {
        return oOverwrite;
    }

    public void setDMoOutput(Boolean oOutput) {
        this.oOutput = oOutput;
    }

    public Boolean getDMoOutput() {
        return oOutput;
    }

    public void setDMoOutputLoc(String oOutputLoc) {
        this.oOutputLoc = oOutputLoc;
    }

    public String getDMoOutputLoc() {
        return oOutputLoc;
    }

    // Setters/getters panel 3
    public void setDMMatFinal(Mat matFinal) {
        this.matFinal = matFinal;
    }

    public Mat getDMMatFinal() {
        return matFinal;
    }

    public void setDMrelativeFilepaths(List<Path> relativeFilepaths) {
        this.relativeFilepaths = relativeFilepaths;
    }

    public List<Path> getDMrelativeFilepaths() {
        return relativeFilepaths;
    }

    // Setters/getters panel 4
    public void setDMboolInitialLoad(boolean boolInitialLoad) {
        // Primitive flag, so it reads false before any call to its setter, never null.
        this.boolInitialLoad = boolInitialLoad;
    }

    public boolean getDMboolInitialLoad() {
        return boolInitialLoad;
    }

    /**
     * Boxed Integer starting null; an expression like getDMfileCounter() + 1 before the first set
     * throws NullPointerException instead of giving 1.
     */
    private Integer fileCounter;
    /**
     * Both flags are primitives and read false until set.
     */
    private boolean dropLoopFinished;
    private boolean singleFile;

    public void setDMfileCounter(Integer fileCounter) {
        this.fileCounter = fileCounter;
    }

    public Integer getDMfileCounter() {
        return fileCounter;
    }

    public void setDMdropLoopFinished(boolean boolDropLoopFinished) {
        this.dropLoopFinished = boolDropLoopFinished;
    }

    public boolean getDMdropLoopFinished() {
        return dropLoopFinished;
    }

    public void setDMsingleFile(boolean singleFile) {
        this.singleFile = singleFile;
    }

    public boolean getDMsingleFile() {
        return singleFile;
    }

    /**
     * Starts as an empty list; the setter swaps in the caller's list, so a reference fetched
     * earlier keeps pointing at the old list afterwards.
     */
    private ArrayList<String> unprocessedFiles = new ArrayList<>();
    private boolean viaTarget;

    /**
     * Takes ArrayList while the field's uses elsewhere may hold other List types; a plain List has
     * to be wrapped, e.g. new ArrayList<>(list), before it can be passed here.
     */
    public void setDMunprocessedFiles(ArrayList<String> unprocessedFiles) {
        this.unprocessedFiles = unprocessedFiles;
    }

    public ArrayList<String> getDMunprocessedFiles() {
        return unprocessedFiles;
    }

    public void setDMviaTarget(boolean viaTarget) {
        this.viaTarget = viaTarget;
    }

    public boolean getDMviaTarget() {
        return viaTarget;
    }

    /**
     * Declared as List but set through an ArrayList parameter, so the List returned by the getter
     * cannot be passed straight back without copying it into an ArrayList.
     */
    private List<Mat> bboxImg = new ArrayList<>();

    public void setDMbboxImg(ArrayList<Mat> bboxImg) {
        this.bboxImg = bboxImg;
    }

    public List<Mat> getDMbboxImg() {
        return bboxImg;
    }

    /**
     * Count and order list are separate fields; adding three entries to bboxOrder leaves bboxCount
     * at whatever was last set, so callers update both.
     */
    private List<Integer> bboxOrder = new ArrayList<>();
    private Integer bboxCount;

    /**
     * Replaces the stored list rather than merging, so entries added to the previous list are no
     * longer visible through the getter.
     */
    public void setDMbboxOrder(ArrayList<Integer> bboxOrder) {
        this.bboxOrder = bboxOrder;
    }

    public List<Integer> getDMbboxOrder() {
        return bboxOrder;
    }

    public void setDMbboxCount(Integer bboxCount) {
        this.bboxCount = bboxCount;
    }

    public Integer getDMbboxCount() {
        return bboxCount;
    }

    /**
     * Unlike the image lists, this setter accepts any List, and the nested inner lists are stored
     * as given with no check on their sizes.
     */
    private List<List<Integer>> bboxDimensionsArrayG = new ArrayList<>();

    public void setDMbboxDimensionsArrayG(List<List<Integer>> bboxDimensionsArrayG) {
        this.bboxDimensionsArrayG = bboxDimensionsArrayG;
    }

    public List<List<Integer>> getDMbboxDimensionsArrayG() {
        return bboxDimensionsArrayG;
    }

    /**
     * Shares the nested-list shape and setter style of bboxDimensionsArrayG, but the two lists are
     * independent and may hold different numbers of entries.
     */
    private List<List<Integer>> bboxDimensionsArrayY = new ArrayList<>();

    public void setDMbboxDimensionsArrayY(List<List<Integer>> bboxDimensionsArrayY) {
        this.bboxDimensionsArrayY = bboxDimensionsArrayY;
    }

    public List<List<Integer>> getDMbboxDimensionsArrayY() {
        return bboxDimensionsArrayY;
    }

    /**
     * Separate from bboxImg; nothing here keeps the two lists the same length or aligned by index.
     */
    private List<Mat> bboxImgYellow = new ArrayList<>();

    public void setDMbboxImgYellow(ArrayList<Mat> bboxImgYellow) {
        this.bboxImgYellow = bboxImgYellow;
    }

    public List<Mat> getDMbboxImgYellow() {
        return bboxImgYellow;
    }

    /**
     * Holds its own list object, so clearing or editing bboxImg does not affect this one and the
     * reverse holds too.
     */
    private List<Mat> bboxImgPreCombine = new ArrayList<>();

    public void setDMbboxImgPreCombine(ArrayList<Mat> bboxImgPreCombine) {
        this.bboxImgPreCombine = bboxImgPreCombine;
    }

    public List<Mat> getDMbboxImgPreCombine() {
        return bboxImgPreCombine;
    }

    /**
     * Paired in name with bboxImgPreCombine, but its size is not tied to that list here; any index
     * match between them is the callers' responsibility.
     */
    private List<Integer> bboxOrderPreCombine = new ArrayList<>();

    public void setDMbboxOrderPreCombine(ArrayList<Integer> bboxOrderPreCombine) {
        this.bboxOrderPreCombine = bboxOrderPreCombine;
    }

    public List<Integer> getDMbboxOrderPreCombine() {
        return bboxOrderPreCombine;
    }

    // Subimages variables
    private int subimageNumber;
    /**
     * Primitive int and boolean, so they start at 0 and false and can be read safely before any
     * setter call.
     */
    private boolean toSubimage;

    public void setDMsubimageNumber(int subimageNumber) {
        this.subimageNumber = subimageNumber;
    }

    public int getDMsubimageNumber() {
        return subimageNumber;
    }

    public void setDMtoSubimage(boolean toSubimage) {
        this.toSubimage = toSubimage;
    }

    public boolean getDMtoSubimage() {
        return toSubimage;
    }

    /**
     * Starts empty; the setter requires an ArrayList, mirroring the image-list setters above.
     */
    private List<Mat> finalSubimagesMat = new ArrayList<>();

    public void setDMfinalSubimagesMat(ArrayList<Mat> finalSubimagesMat) {
        this.finalSubimagesMat = finalSubimagesMat;
    }

    public List<Mat> getDMfinalSubimagesMat() {
        return finalSubimagesMat;
    }

    /**
     * Empty list at start; the reprocess fields below start null, false or zero according to their
     * types, and the string settings are again unparsed text.
     */
    private List<String> finalSubimagesPath = new ArrayList<>();
    private Mat reprocessSubimageMat;
    private String reprocessSubimageThreshold;
    private String reprocessSubimageRotI;
    private String reprocessSubimageRotF;
    private String reprocessSubimagePad;
    private boolean reprocessSubimage;
    /**
     * This counter is a separate int, not derived from subimagesWithErrorsList; after adding two
     * indexes to that list it still reads its last set value, 0 if never set.
     */
    private int subimagesWithErrors;
    private boolean subimageHasError;

    public void setDMfinalSubimagesPath(ArrayList<String> finalSubimagesPath) {
        this.finalSubimagesPath = finalSubimagesPath;
    }

    public List<String> getDMfinalSubimagesPath() {
        return finalSubimagesPath;
    }

    public void setDMreprocessSubimageMat(Mat reprocessSubimageMat) {
        this.reprocessSubimageMat = reprocessSubimageMat;
    }

    public Mat getDMreprocessSubimageMat() {
        return reprocessSubimageMat;
    }

    public void setDMreprocessSubimageThreshold(String reprocessSubimageThreshold) {
        this.reprocessSubimageThreshold = reprocessSubimageThreshold;
    }

    public String getDMreprocessSubimageThreshold() {
        return reprocessSubimageThreshold;
    }

    public void setDMreprocessSubimageRotI(String reprocessSubimageRotI) {
        this.reprocessSubimageRotI = reprocessSubimageRotI;
    }

    public String getDMreprocessSubimageRotI() {
        return reprocessSubimageRotI;
    }

    public void setDMreprocessSubimageRotF(String reprocessSubimageRotF) {
        this.reprocessSubimageRotF = reprocessSubimageRotF;
    }

    public String getDMreprocessSubimageRotF() {
        return reprocessSubimageRotF;
    }

    public void setDMreprocessSubimagePad(String reprocessSubimagePad) {
        this.reprocessSubimagePad = reprocessSubimagePad;
    }

    public String getDMreprocessSubimagePad() {
        return reprocessSubimagePad;
    }

    public void setDMreprocessSubimage(boolean reprocessSubimage) {
        this.reprocessSubimage = reprocessSubimage;
    }

    public boolean getDMreprocessSubimage() {
        return reprocessSubimage;
    }

    public void setDMsubimagesWithErrors(int subimagesWithErrors) {
        this.subimagesWithErrors = subimagesWithErrors;
    }

    public int getDMsubimagesWithErrors() {
        return subimagesWithErrors;
    }

    public void setDMsubimageHasError(boolean subimageHasError) {
        this.subimageHasError = subimageHasError;
    }

    public boolean getDMsubimageHasError() {
        return subimageHasError;
    }

    /**
     * Starts empty and is replaced, not merged, by its ArrayList-only setter.
     */
    private List<Integer> subimagesWithErrorsList = new ArrayList<>();

    public void setDMsubimagesWithErrorsList(ArrayList<Integer> subimagesWithErrorsList) {
        this.subimagesWithErrorsList = subimagesWithErrorsList;
    }

    public List<Integer> getDMsubimagesWithErrorsList() {
        return subimagesWithErrorsList;
    }

    /**
     * Like the other Mat fields, only a reference is kept; the Mat is not copied or released here,
     * so changes made through another reference show up in what the getter returns.
     */
    private Mat finalSubimageMatForResize;

    public void setDMfinalSubimageMatForResize(Mat finalSubimageMatForResize) {
        this.finalSubimageMatForResize = finalSubimageMatForResize;
    }

    public Mat getDMfinalSubimageMatForResize() {
        return finalSubimageMatForResize;
    }

    /**
     * Two independent Mat slots; setting one leaves the other untouched.
     */
    private Mat matRectangles;

    public void setDMMatRectangles(Mat matRectangles) {
        this.matRectangles = matRectangles;
    }

    public Mat getDMMatRectangles() {
        return matRectangles;
    }

    private Mat matRectanglesBlue;

    public void setDMMatRectanglesBlue(Mat matRectanglesBlue) {
        this.matRectanglesBlue = matRectanglesBlue;
    }

    public Mat getDMMatRectanglesBlue() {
        return matRectanglesBlue;
    }

    /**
     * Kept apart from matOriginalForOutput; storing the same Mat in both makes edits through one
     * visible through the other, since neither setter copies it.
     */
    private Mat matOriginal;

    public void setDMMatOriginal(Mat matOriginal) {
        this.matOriginal = matOriginal;
    }

    public Mat getDMMatOriginal() {
        return matOriginal;
    }

    private Mat matOriginalForOutput;

    public void setDMMatOriginalForOutput(Mat matOriginalForOutput) {
        this.matOriginalForOutput = matOriginalForOutput;
    }

    public Mat getDMMatOriginalForOutput() {
        return matOriginalForOutput;
    }

    /**
     * Null until set, like each Mat field without an initializer.
     */
    private Mat matCropped;

    public void setDMMatCropped(Mat matCropped) {
        this.matCropped = matCropped;
    }

    public Mat getDMMatCropped() {
        return matCropped;
    }

    private Mat matMultiImage;

    public void setDMMatMultiImage(Mat matMultiImage) {
        this.matMultiImage = matMultiImage;
    }

    public Mat getDMMatMultiImage() {
        return matMultiImage;
    }

    /**
     * Has no initializer, so the getter returns null until a list is set, unlike the point and
     * rectangle lists that follow.
     */
    private List<Integer> completionCounts;

    public void setDMcompletionCounts(List<Integer> completionCounts) {
        this.completionCounts = completionCounts;
    }

    public List<Integer> getDMcompletionCounts() {
        return completionCounts;
    }

    /**
     * Lists of OpenCV Point (double x and y); they start empty and are replaced wholesale by their
     * setters.
     */
    private List<Point> omitPoint = new ArrayList<>();

    public void setDMomitPoint(List<Point> omitPoint) {
        this.omitPoint = omitPoint;
    }

    public List<Point> getDMomitPoint() {
        return omitPoint;
    }

    private List<Point> omitPointBlue = new ArrayList<>();

    public void setDMomitPointBlue(List<Point> omitPointBlue) {
        this.omitPointBlue = omitPointBlue;
    }

    public List<Point> getDMomitPointBlue() {
        return omitPointBlue;
    }

    /**
     * Plain flags defaulting to false; the class does not relate them to one another or to the
     * other booleans.
     */
    private boolean initiallyMulti;

    public void setDMinitiallyMulti(boolean initiallyMulti) {
        this.initiallyMulti = initiallyMulti;
    }

    public boolean getDMinitiallyMulti() {
        return initiallyMulti;
    }

    private boolean comingFromCrop;

    public void setDMcomingFromCrop(boolean comingFromCrop) {
        this.comingFromCrop = comingFromCrop;
    }

    public boolean getDMcomingFromCrop() {
        return comingFromCrop;
    }

    private boolean cleanExtract;

    public void setDMcleanExtract(boolean cleanExtract) {
        this.cleanExtract = cleanExtract;
    }

    public boolean getDMcleanExtract() {
        return cleanExtract;
    }

    /**
     * Holds JavaFX Rectangle shapes, which carry double x, y, width and height; the three
     * rectangle lists are separate and start empty.
     */
    private List<Rectangle> extractionRectangles = new ArrayList<>();

    public void setDMextractionRectangles(List<Rectangle> extractionRectangles) {
        this.extractionRectangles = extractionRectangles;
    }

    public List<Rectangle> getDMextractionRectangles() {
        return extractionRectangles;
    }

    private List<Rectangle> blueRectangles = new ArrayList<>();

    public void setDMblueRectangles(List<Rectangle> blueRectangles) {
        this.blueRectangles = blueRectangles;
    }

    public List<Rectangle> getDMblueRectangles() {
        return blueRectangles;
    }

    private List<Rectangle> autodetectedRectangles = new ArrayList<>();

    public void setDMautodetectedRectangles(List<Rectangle> autodetectedRectangles) {
        this.autodetectedRectangles = autodetectedRectangles;
    }

    public List<Rectangle> getDMautodetectedRectangles() {
        return autodetectedRectangles;
    }

    /**
     * Primitive int starting at 0; any meaning given to that value lies with the code that reads
     * it.
     */
    private int preExtractionBoxesFromImgOrder;

    public void setDMpreExtractionBoxesFromImgOrder(int preExtractionBoxesFromImgOrder) {
        this.preExtractionBoxesFromImgOrder = preExtractionBoxesFromImgOrder;
    }

    public int getDMpreExtractionBoxesFromImgOrder() {
        return preExtractionBoxesFromImgOrder;
    }

    /**
     * Stores the ImageIO metadata object by reference with no copy, so later changes to that
     * object show through the getter.
     */
    private IIOMetadata inputMetadata;

    public void setDMinputMetadata(IIOMetadata inputMetadata) {
        this.inputMetadata = inputMetadata;
    }

    public IIOMetadata getDMinputMetadata() {
        return inputMetadata;
    }

    /**
     * Kept by reference, so changing the caller's array after the call also changes what
     * getDMICCData returns; this is a separate field from iccProfileData.
     */
    private byte[] iccData;

    public void setDMICCData(byte[] iccData) {
        this.iccData = iccData;
    }

    public byte[] getDMICCData() {
        return iccData;
    }

    /**
     * Free-form text with no format enforced here.
     */
    private String strReader;

    public void setDMstrReader(String strReader) {
        this.strReader = strReader;
    }

    public String getDMstrReader() {
        return strReader;
    }

    private byte[] iccProfileData;

    public void setDMIccProfileData(byte[] data) {
        // Stores a copy so later writes to the caller's array do not reach the model; null is kept
        // as null rather than cloned, which would throw.
        this.iccProfileData = data != null ? data.clone() : null;
    }

    public byte[] getDMIccProfileData() {
        // Hands back a fresh copy on each call, so edits to the returned array stay local and must
        // be passed back through the setter to take effect; null is returned as null.
        return iccProfileData != null ? iccProfileData.clone() : null;
    }

}
