/*
 * Produces processed copies of files (re-encoded, resized, scaled or watermarked images, PDF pages
 * rendered to images, smaller PDFs), builds and unpacks zip archives, and runs DES stream
 * encryption. Most methods that return a String write their result to a temporary file, upload it
 * through FileService with a request from buildUploadRequest, take the file's URL and then delete
 * the temporary file. Overloads that take an OutputStream write straight to the caller's stream
 * and upload nothing. The policy field is instance state that is read on every upload, so whatever
 * setPolicy last stored applies to all later calls on the same bean. PDFs are made smaller in one
 * of two ways: re-encoding the images embedded in each page, or rasterizing every page and
 * building a new PDF from those images.
 */
package com.calnelor.tower.storage;

import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.storage.constant.FileExtension;
import com.calnelor.tower.storage.model.UploadFileRequest;
import com.calnelor.tower.storage.service.FileService;
import com.calnelor.tower.storage.strategys.Pdf2imgStrategyImpl;
import com.calnelor.tower.storage.utils.DESUtil;
import com.calnelor.tower.storage.utils.FilePathUtils;
import com.calnelor.tower.storage.utils.ImageWatermarkUtil;
import com.calnelor.tower.storage.utils.ZipUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Position;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.tools.zip.ZipOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文档工厂
 */
@Component
public class DocumentFactory {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private FileService fileService;
	
	@Autowired
	private Pdf2imgStrategyImpl pdf2imgStrategy;
	
	/**
	 * Fallback JPEG compression quality that pdfQuality(File, File, float) uses when it is given a
	 * negative quality.
	 */
	private static float compQualDefault               = 0.55f;
	/**
	 * Picks the lossless branch in pdfQuality and scanResources; it starts false, so the JPEG
	 * branch runs unless something else changes it.
	 */
	private boolean tiff                               = false;
	/**
	 * Read by buildUploadRequest and by pdf2image. A null value means public uploads and public
	 * URLs.
	 */
	private Policy policy;
	private UploadFileRequest uploadFileRequest;

	public DocumentFactory() {}

	/**
	 * For instances created directly, so the upload policy is set from the start rather than
	 * through setPolicy.
	 */
	public DocumentFactory(Policy policy){
		this.policy = policy;
	}

	public void setPolicy(Policy policy){
		this.policy = policy;
	}
	
	/**
	 * 图片质量-0~1
	 * @param srcFile
	 * @param quality
	 * @return
	 * @throws IOException 
	 */
	public String imageQuality(File srcFile, float quality) throws IOException {
		// Name is the stem, then "_quality_" and the float's text, then the source suffix; for
		// example, quality 0.5f adds "_quality_0.5".
		String fileName = FilePathUtils.getFileNameWithoutSuffix(srcFile.getName())
				+ "_quality_" + quality + FilePathUtils.getFileNameSuffix(srcFile.getName());
		// The temporary output goes in the filesystem root, so the process needs write access
		// there. Two calls with the same name and quality write to the same path.
		File outFile = new File("/" + fileName);
		// scale(1.0) keeps the pixel dimensions, so only the encoding quality changes.
		// Thumbnailator needs a size or a scale before it will write any output.
		Thumbnails.of(srcFile).scale(1.0).outputQuality(quality).toFile(outFile);
		InputStream swapStream = new FileInputStream(outFile);
		// Uses the default request: path "/convert", app "document_app", zero ids, overwrite on,
		// and the policy taken from the field.
		Long fileId = fileService.uploadByInputStream(buildUploadRequest(fileName, swapStream));
		// Always fetches the public URL, whatever the upload policy is.
		String fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		// Runs only after a successful upload. If the upload throws, the temporary file is left in
		// place.
		FileUtils.deleteQuietly(outFile);
		return fileUrl;
	}
	
	/**
	 * 图片质量-0~1
	 * @param srcFile
	 * @param quality
	 * @param os
	 * @throws IOException 
	 */
	public void imageQuality(File srcFile, float quality, OutputStream os) throws IOException {
		Thumbnails.of(srcFile).scale(1.0).outputQuality(quality).toOutputStream(os);
	}

	/**
	 * 图片大小
	 * @param srcFile
	 * @param width
	 * @param height
	 * @return
	 * @throws IOException 
	 */
	public String imageResize(File srcFile, int width, int height) throws IOException {
		// For example, a 200 by 100 request turns "stem.suffix" into "stem_200_100" followed by
		// the suffix.
		String fileName = FilePathUtils.getFileNameWithoutSuffix(srcFile.getName()) + "_" + width + "_" + height + FilePathUtils.getFileNameSuffix(srcFile.getName());
		File outFile = new File("/" + fileName);
		// Thumbnailator's size() keeps the aspect ratio by default and fits the image inside the
		// box, so an 800x400 source sized to 200x200 comes out 200x100.
		Thumbnails.of(srcFile).size(width, height).toFile(outFile);
		InputStream swapStream = new FileInputStream(outFile);
		Long fileId = fileService.uploadByInputStream(buildUploadRequest(fileName, swapStream));
		String fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		FileUtils.deleteQuietly(outFile);
		return fileUrl;
	}
	
	/**
	 * 图片大小
	 * @param srcFile
	 * @param width
	 * @param height
	 * @param os
	 * @throws IOException 
	 */
	public void imageResize(File srcFile, int width, int height, OutputStream os) throws IOException {
		Thumbnails.of(srcFile).size(width, height).toOutputStream(os);
	}

	/**
	 * 图片尺寸比例： 大于1放大，小于1缩小
	 * @param srcFile
	 * @param scale
	 * @return
	 * @throws IOException 
	 */
	public String imageScale(File srcFile, double scale) throws IOException {
		// A scale of 0.5 halves both dimensions and 2.0 doubles them. The scale value also becomes
		// part of the output name.
		String fileName = FilePathUtils.getFileNameWithoutSuffix(srcFile.getName()) + "_scale_" + scale + FilePathUtils.getFileNameSuffix(srcFile.getName());
		File outFile = new File("/" + fileName);
		Thumbnails.of(srcFile).scale(scale).toFile(outFile);
		InputStream swapStream = new FileInputStream(outFile);
		Long fileId = fileService.uploadByInputStream(buildUploadRequest(fileName, swapStream));
		String fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		FileUtils.deleteQuietly(outFile);
		return fileUrl;
	}
	
	/**
	 * 图片尺寸比例： 大于1放大，小于1缩小
	 * @param srcFile
	 * @param scale
	 * @param os
	 * @throws IOException 
	 */
	public void imageScale(File srcFile, double scale, OutputStream os) throws IOException {
		Thumbnails.of(srcFile).scale(scale).toOutputStream(os);
	}
	
	/**
	 * 水印
	 * @param file
	 * @param position 定位常量，可能取值
	 * Position.TOP_LEFT(左上角), Position.TOP_CENTER(顶部居中), Position.TOP_RIGHT(右上角), Position.CENTER_LEFT(左边居中),
     * Position.CENTER_RIGHT(右边居中), Position.BOTTOM_LEFT(底部居左), Position.BOTTOM_CENTER(底部居中)
     * Position.BOTTOM_RIGHT(底部居右), Position.CENTER(中心)。
	 * @param imageMark
	 * @param opacity 透明度
	 * @return
	 * @throws IOException 
	 */
	public String imageWatermark(File file, Position position, BufferedImage imageMark, float opacity) throws IOException{
		String fileName = FilePathUtils.getFileNameWithoutSuffix(file.getName()) + "_mark_" + opacity + FilePathUtils.getFileNameSuffix(file.getName());
		File outFile = new File("/" + fileName);
		// Overlays imageMark at the given anchor with the given opacity, and keeps the original
		// size through scale(1.0).
		Thumbnails.of(file).scale(1.0).watermark(position, imageMark, opacity).toFile(outFile);
		InputStream swapStream = new FileInputStream(outFile);
		Long fileId = fileService.uploadByInputStream(buildUploadRequest(fileName, swapStream));
		String fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		FileUtils.deleteQuietly(outFile);
		return fileUrl;
	}

	public String imageWatermark(File file, String text, String type) throws IOException {
		// ImageIO.read returns null when no reader handles the file, in which case the getWidth
		// call below throws.
		BufferedImage image =  ImageIO.read(file);
		// The watermark text itself goes into the temporary and uploaded file name.
		String fileName = FilePathUtils.getFileNameWithoutSuffix(file.getName()) + "_mark_" + text + FilePathUtils.getFileNameSuffix(file.getName());
		OutputStream outputStream = new FileOutputStream("/" + fileName);
		try {
			// Only "png" gets an alpha channel. Every other type uses plain RGB, because writers
			// such as JPEG do not accept an alpha channel.
			int imageType = "png".equalsIgnoreCase(type) ?  BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
			BufferedImage watermarked = new BufferedImage(image.getWidth(), image.getHeight(), imageType);
			Graphics2D w = (Graphics2D) watermarked.getGraphics();
			// Copies the source first so the text is drawn over it. Setting the composite
			// afterwards keeps the copied pixels fully opaque.
			w.drawImage(image, 0, 0, null);
			// Everything drawn after this blends at 40% opacity over the copy.
			AlphaComposite alphaChannel = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
			w.setComposite(alphaChannel);
			w.setColor(Color.RED);
			w.setFont(new Font("SansSerif", Font.BOLD, 60));
			FontMetrics fontMetrics = w.getFontMetrics();
			Rectangle2D rect = fontMetrics.getStringBounds(text, w);
			// Centres horizontally by measured text width; for example, a 1000 px image with 300
			// px text starts at x 350. The y value is the baseline at half height, so the text
			// sits just above the middle.
			int centerX = (image.getWidth() - (int) rect.getWidth()) / 2;
			int centerY = image.getHeight() / 2;
			w.drawString(text, centerX, centerY);
			// type is passed to ImageIO as the format name, so it must be a name that has a
			// registered writer.
			ImageIO.write(watermarked, type, outputStream);
			w.dispose();
		} finally {
			outputStream.close();
		}
		InputStream swapStream = new FileInputStream("/" + fileName);
		Long fileId = fileService.uploadByInputStream(buildUploadRequest(fileName, swapStream));
		String fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		FileUtils.deleteQuietly(new File("/" + fileName));
		return fileUrl;
	}

	/**
	 * outFileName is both the local path, relative to the working directory, and the name the file
	 * is uploaded under.
	 */
	public String imageWatermark(String logoText, Image image, Integer degree, String outFileName){
		File outFile = new File(outFileName);
		OutputStream os = null;
		try {
			os = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		ImageWatermarkUtil.imageByText(logoText, image, degree, os);
		byte[] content = new byte[0];
		try {
			// Closing before the read flushes everything the watermark utility wrote, so the byte
			// array holds the complete image.
			os.close();
			content = FileUtils.readFileToByteArray(outFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ByteArrayInputStream swapStream = new ByteArrayInputStream(content);
		// Uploads from memory. The local file is needed only long enough to collect its bytes.
		Long fileId = fileService.uploadByInputStream(buildUploadRequest(outFileName, swapStream));
		String fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		FileUtils.deleteQuietly(outFile);
		return fileUrl;
	}
	
	public void imageWatermark(String logoText, Image img, Integer degree, OutputStream os){
		ImageWatermarkUtil.imageByText(logoText, img, degree, os);
	}
	
	/**
	 * 文件压缩
	 * @param outputStream
	 * @param files
	 * @throws Exception
	 */
	public void filesZip(OutputStream outputStream, File... files) throws Exception{
		List<File> list = Arrays.asList(files);
		ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
		// Entry names in the archive are encoded as GBK.
		zipOutputStream.setEncoding("GBK");
		for(Iterator<File> iter = list.iterator(); iter.hasNext();){
			File file = iter.next();
			// Each argument is passed to ZipUtils with an empty base path, one after another into
			// the same archive stream.
			ZipUtils.compress(file, zipOutputStream, "");
		}
		// Closing finishes the archive and also closes the caller's outputStream.
		zipOutputStream.close();
	}
	
	/**
	 * 文件解压缩
	 * @param zipFile
	 * @param destFile
	 * @throws Exception
	 */
	public void fileUnzip(String zipFile, String destFile) throws Exception{
		ZipUtils.decompress(zipFile, destFile);
	}
	
	/**
	 * 文件加密
	 * @param key
	 * @param inputStream
	 * @param outputStream
	 */
	public void encryptFile(String key, InputStream inputStream, OutputStream outputStream){
		// A new DESUtil is built on every call from the given key string.
		DESUtil desUtil = new DESUtil(key);
		try {
			desUtil.encrypt(inputStream, outputStream);
		} catch (Exception e) {
			// Checked failures are wrapped as unchecked here, while decryptFile lets them
			// propagate.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 文件解密
	 * @param key
	 * @param inputStream
	 * @param outputStream
	 * @throws Exception
	 */
	public void decryptFile (String key, InputStream inputStream, OutputStream outputStream) throws Exception{
		DESUtil desUtil = new DESUtil(key);
		desUtil.decrypt(inputStream, outputStream);
	}

	public List<String> pdf2image(File pdfFile){
		// With no format given, pages are rendered as PNG.
		return pdf2image(pdfFile, FileExtension.PNG.desc());
	}

	private List<String> pdf2image(File pdfFile, String expandedName){
		// Only jpg, png and webp are accepted. The jpg comparison ignores case, but png and webp
		// must match exactly.
		if(!(FileExtension.JPG.desc().equalsIgnoreCase(expandedName)
				|| FileExtension.PNG.desc().equals(expandedName)
				|| FileExtension.WEBP.desc().equals(expandedName))){
			throw new RuntimeException("图片格式不正确，无法生成水印");
		}
		List<String> list = new ArrayList<>();
		// Try-with-resources closes the loaded document even when rendering or uploading fails.
		try (PDDocument document = PDDocument.load(pdfFile)) {
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			for (int page = 0; page < document.getNumberOfPages(); ++page){
				// Renders at 300 DPI; for example, an A4 page of 595x842 points becomes about
				// 2479x3508 pixels.
				BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);
				// Page indexes start at 0, so "report.pdf" produces "report-img-0.png",
				// "report-img-1.png" and so on.
				String outFileName = FilePathUtils.getFileNameWithoutSuffix(pdfFile.getName()) + "-img-" + page + "." + expandedName;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The image is encoded in memory and uploaded from a byte array, so no temporary
				// file is created.
				ImageIO.write(bim, expandedName, os);
				InputStream input = new ByteArrayInputStream(os.toByteArray());
				Long fileId = fileService.uploadByInputStream(buildUploadRequest(outFileName, input));
				String fileUrl = "";
				// A private policy returns private URLs and anything else returns public ones. The
				// URLs come back in page order.
				if(policy != null && policy == Policy.PRIVATE_POLICY){
					fileUrl = fileService.getPrivateFileUrl(0L, 0L, fileId,0L);
				} else {
					fileUrl = fileService.getPublicFileUrl(0L, 0L, fileId,0L);
				}
				list.add(fileUrl);
			}
		} catch (IOException e) {
			throw new RuntimeException("Exception while trying to create pdf document", e);
		}
		return list;
	}

	/**
	 * Returns file ids in page order instead of URLs. It always uses PNG at 300 DPI and stores
	 * pages under the caller's path, tenant, app, user and expiry, while the policy still comes
	 * from the field.
	 */
	public List<Long> pdf2image(File file, String filePath, Long tenantId, String appId, Long userId, Integer expireDays){
		List<Long> list = new ArrayList<>();
		String expandedName = "png";
		try (PDDocument document = PDDocument.load(file)){
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			for (int page = 0; page < document.getNumberOfPages(); ++page){
				BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);
				String outFileName = FilePathUtils.getFileNameWithoutSuffix(file.getName()) + "-img-" + page + "." + expandedName;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageIO.write(bim, expandedName, os);
				InputStream input = new ByteArrayInputStream(os.toByteArray());
				Long fileId = fileService.uploadByInputStream(buildUploadRequest(outFileName, input, filePath, expireDays, tenantId, appId, userId));
				list.add(fileId);
			}
        } catch (IOException e)
		{
			throw new RuntimeException("Exception while trying to create pdf document", e);
		}
		return list;
	}

	/**
	 * Public entry to the private overload, so callers can pick jpg, png or webp.
	 */
	public List<String> pdf2imageWith(File file, String expandedName){
		return pdf2image(file, expandedName);
	}

	private UploadFileRequest buildUploadRequest(String fileName, InputStream inputStream){
		// Defaults for the simpler upload calls: "/convert" path, expiry 0, tenant 0,
		// "document_app" and user 0.
		return buildUploadRequest(fileName, inputStream, "/convert", 0, 0L, "document_app", 0L);
	}

	private UploadFileRequest buildUploadRequest(String fileName, InputStream inputStream, String filePath, Integer expires, Long tenantId, String appId, Long userId){
		UploadFileRequest request = new UploadFileRequest();
		request.setTenantId(tenantId);
		request.setUserId(userId);
		request.setFilePath(filePath);
		request.setAppId(appId);
		request.setExpires(expires);
		request.setFileName(fileName);
		request.setInputStream(inputStream);
		// Overwrite is set, so uploading under an existing name replaces that file.
		request.setOverwrite(true);
		// A missing policy falls back to public.
		if(this.policy != null){
			request.setPolicy(this.policy);
		}else{
			request.setPolicy(Policy.PUBLIC_POLICY);
		}
		return request;
	}
	
	/**
	 * PDF质量-0~1
	 * @param srcFile
	 * @param quality
	 * @return
	 */
	public String pdfQuality(File srcFile, float quality){
		String fileName = FilePathUtils.getFileNameWithoutSuffix(srcFile.getName())
				+ "_quality_" + quality + FilePathUtils.getFileNameSuffix(srcFile.getName());
		File outFile = new File("/" + fileName);
		try {
			// Writes the recompressed PDF to the temporary path, which is then streamed to the
			// upload.
			pdfQuality(srcFile, outFile, quality);
			InputStream swapStream = new FileInputStream(outFile);
			Long fileId = fileService.uploadByInputStream(buildUploadRequest(fileName, swapStream));
			// The return value is worked out before the finally block deletes the temporary file.
			return fileService.getPublicFileUrl(0L, 0L, fileId, 0L);
		} catch (IOException e) {
			// Logs at info level, then rethrows unchecked, so callers never see the checked
			// IOException.
			logger.info(e.getLocalizedMessage());
			throw new RuntimeException(e);
		} finally {
			FileUtils.deleteQuietly(outFile);
		}
	}
	
	public void pdfQuality(File input, File output, float quality) throws FileNotFoundException, IOException{
        // A negative quality falls back to 0.55. Values above 1 are passed through, and
        // setCompressionQuality rejects anything outside 0 to 1.
        if ( quality < 0){
            quality = compQualDefault;
        }
        try (RandomAccessBufferedFileInputStream rabfis = new RandomAccessBufferedFileInputStream(input)) {
            // Parses the file with PDFBox's lower-level parser, and the document is taken from it
            // afterwards.
            PDFParser parser = new PDFParser( rabfis );
            parser.parse();
            try (PDDocument doc = parser.getPDDocument()) {
                PDPageTree pages = doc.getPages();
                //Recompress the images found in the resources of every page
                ImageWriteParam iwp;
                ImageWriter imgWriter;
                // This branch takes the first writer registered for the "png" suffix and leaves
                // its default parameters unchanged.
                if (tiff) {
                	Iterator<ImageWriter> tiffWriters = ImageIO.getImageWritersBySuffix("png");
                    imgWriter = tiffWriters.next();
                    iwp = imgWriter.getDefaultWriteParam();
                }
                else {
                	// Takes the first JPEG writer and sets explicit compression at the requested
                	// quality. That writer and its parameters are then shared by every image in
                	// the document.
                	Iterator<ImageWriter> jpgWriters = ImageIO.getImageWritersByFormatName("jpeg");
        	        imgWriter = jpgWriters.next();
        	        iwp = imgWriter.getDefaultWriteParam();
        	        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        	        iwp.setCompressionQuality(quality);
                }
                for( PDPage p : pages ){
                	// Each page's resource dictionary is processed in place, so the save below
                	// writes out the replaced images.
                	scanResources(p.getResources(), doc, imgWriter, iwp);
                }
                doc.save(output);
            }
        }
    }
    private void scanResources(final PDResources rList,
    		final PDDocument doc,
    		final ImageWriter imgWriter,
    		final ImageWriteParam iwp)
    				throws FileNotFoundException, IOException{
        // Walks every XObject in the dictionary, goes down into form XObjects, and re-encodes each
        // image it finds in place.
        Iterable<COSName> xNames = rList.getXObjectNames();
        PDImageXObject imgNew;
        for (COSName xName : xNames) {
            PDXObject xObj = rList.getXObject( xName );
            if (xObj instanceof PDFormXObject)
            	scanResources(((PDFormXObject)xObj).getResources(), doc, imgWriter, iwp);
            if (xObj instanceof PDImageXObject == false )
                continue;
            PDImageXObject img = (PDImageXObject)xObj;
            System.out.println("Compressing image: " + xName.getName());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The shared writer is pointed at a fresh buffer for each image, so earlier output is
            // never mixed in.
            imgWriter.setOutput(ImageIO.createImageOutputStream(baos));
            BufferedImage bi = img.getImage();
            IIOImage iioi;
            // Opaque images are encoded as they are. Any image with transparency is flattened with
            // getOpaqueImage, because JPEG has no alpha channel.
            if (bi.getTransparency() == Transparency.OPAQUE)
            	iioi = new IIOImage(bi, null, null);
            else if (bi.getTransparency() == Transparency.TRANSLUCENT)
            	iioi = new IIOImage(img.getOpaqueImage(), null, null);
            else
            	iioi = new IIOImage(img.getOpaqueImage(), null, null);
            imgWriter.write(null, iioi, iwp);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            // The lossless branch rebuilds from the original pixels and ignores the writer output.
            // The JPEG branch wraps the bytes just encoded.
            if (tiff)
            	imgNew = LosslessFactory.createFromImage(doc, img.getImage());
            else
            	imgNew = JPEGFactory.createFromStream(doc, bais);
            // Replaces the entry under the same name, so the page content that refers to it now
            // draws the recompressed image.
            rList.put(xName, imgNew);
        }

	}

	/**
	 * PDF质量-0~1
	 * @param pdfFile
	 * @param outputFile
	 * @param quality
	 * @param scale
	 * @param dpi
	 */
	public void pdfQuality(File pdfFile, File outputFile, float quality, Float scale, Float dpi) {
		// Rebuilds the PDF from rasterized pages, so text and vector content become JPEG images in
		// the output.
		String expandedName = "jpg";
        PDPageContentStream contentStream = null;
        PDDocument doc = new PDDocument();
        int orig_width;
        int orig_height;
        if(scale == null){
			scale = 1.0f;
		}
		if(dpi == null){
			dpi = 72f;
		}
		// Each image pixel is drawn as one PDF point. At 72 DPI and scale 1, an A4 page of 595x842
		// points comes back the same size; at 144 DPI with scale 0.5 it also comes back at
		// 595x842.
		float pdfScale = 1.0f;
		try (PDDocument document = PDDocument.load(pdfFile)) {
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			for (int page = 0; page < document.getNumberOfPages(); ++page){
				BufferedImage bim = pdfRenderer.renderImageWithDPI(page, dpi, ImageType.RGB);
				String outFileName = FilePathUtils.getFileNameWithoutSuffix(pdfFile.getName()) + "-img-" + page + "." + expandedName;
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				ImageIO.write(bim, expandedName, os);
				InputStream input = new ByteArrayInputStream(os.toByteArray());
				// Re-encodes the rendered page at the requested scale and quality, and writes it
				// as JPEG to a file relative to the working directory.
				Thumbnails.of(input).scale(scale).outputQuality(quality).outputFormat(expandedName).toFile(outFileName);
				File outFile = new File(outFileName);
				// Reads the file back to get the final pixel size, which includes the effect of
				// the scale.
				BufferedImage bi = ImageIO.read(outFile);
				orig_width = bi.getWidth();
				orig_height = bi.getHeight();
				float width = orig_width;
				float height = orig_height;
				// Each new page is exactly the size of its image, so the image fills the page with
				// no margin.
				PDPage page1 = new PDPage(new PDRectangle(width, height));
				doc.addPage(page1);
				PDImageXObject pdImage = PDImageXObject.createFromFileByContent(outFile, doc);
				// Appends to the new page with compression on and a reset graphics context, then
				// draws the image from the origin.
				contentStream = new PDPageContentStream(doc, page1, PDPageContentStream.AppendMode.APPEND, true, true);
				contentStream.drawImage(pdImage, 0, 0,
						pdImage.getWidth() * pdfScale,
						pdImage.getHeight() * pdfScale);
				// Closed on every page so the content is written before the next page. The finally
				// block closes the last stream again with no effect.
				IOUtils.closeQuietly(contentStream);
				FileUtils.deleteQuietly(outFile);
			}
			// Saved only after every page has been added. The source document is closed by
			// try-with-resources.
			doc.save(outputFile);
		}  catch (IOException e) {
			logger.info("Exception while trying to create pdf document - " + e);
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(contentStream);
			// The new document is closed on both the success path and the failure path.
			IOUtils.closeQuietly(doc);
		}
	}
}
