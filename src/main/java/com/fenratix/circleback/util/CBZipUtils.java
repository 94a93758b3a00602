package com.fenratix.circleback.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class CBZipUtils {
    /**
     * @param filepath
     * @param destinationPath
     * @param password
     * @return
     * @throws ZipException
     */
    public static File[] unzip(String filepath, String destinationPath, String password) throws ZipException{
        return unzip(new File(filepath), destinationPath, password);
    }

    public static File[] unzip(String filepath, String password) throws ZipException{
        File file = new File(filepath);
        return unzip(file, file.getParentFile().getAbsolutePath(), password);
    }

    public static File[] unzip(File file , String destinationPath, String password) throws ZipException{
        ZipFile zipFile = new ZipFile(file);
        zipFile.setFileNameCharset("GBK");

        if(!zipFile.isValidZipFile()) {
            throw new ZipException(",.");
        }

        File destDir = new File(destinationPath);
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        if (zipFile.isEncrypted()) {
            if (password == null) {
                throw new ZipException("password is required for an encrypted zip file");
            }
            zipFile.setPassword(password.toCharArray());
        }

        zipFile.extractAll(destinationPath);

        List<FileHeader> headerList = zipFile.getFileHeaders();
        List<File> extractedFileList = new ArrayList<File>();
        for(FileHeader fh : headerList) {
            if (!fh.isDirectory()) {
                extractedFileList.add(new File(destDir, fh.getFileName()));
            }
        }

        File[] extractedFiles = new File[extractedFileList.size()];
        extractedFileList.toArray(extractedFiles);

        return extractedFiles;
    }

    /**
     * - Destination zip file Name will be the name of the source with .zip extension
     * - destination folder would be the parent folder of the source
     * @param srcPath - Source can be a file or folder
     * @return - Path of the created zip file
     */
    public static String zip(String srcPath) {
        return zip(srcPath, null);
    }

    /**
     * - Destination zip file Name will be the name of the source with .zip extension
     * - destination folder would be the parent folder of the source
     * @param srcPath - Source can be a file or folder
     * @param password - password for the zip file
     * @return - Path of the created zip file
     */
    public static String zip(String srcPath, String password) {
        return zip(srcPath, null, password);
    }

    /**
     * @param srcPath - Source can be a file or folder
     * @param destPath - Destination zip file path, or folder if it ends with a separator
     * @param password - password for the zip file
     * @return - return the path of the zip file
     */
    public static String zip(String srcPath, String destPath, String password) {
        return zip(srcPath, destPath, true, password);
    }

    /**
     *
     * @param srcPath - Source path can be a file or folder
     * @param destPath - Destination zip file path, or folder if it ends with a separator
     * @param includeFolder - whether a source folder itself is added, or only its files
     * @param password - password for the zip file
     * @return - return the path of the zip file
     */
    public static String zip(String srcPath, String destPath, boolean includeFolder, String password) {
        File src = new File(srcPath);
        String destZipFile = buildDestinationZipFilePath(src, destPath);

        ZipParameters parameters = new ZipParameters();
        // deflate compression, normal level
        parameters.setCompressionMethod(8);
        parameters.setCompressionLevel(5);

        if (!CBUtil.isEmpty(password)) {
            parameters.setEncryptFiles(true);
            // standard zip encryption
            parameters.setEncryptionMethod(0);
            parameters.setPassword(password.toCharArray());
        }
        try {
            ZipFile zipFile = new ZipFile(destZipFile);

            if (src.isDirectory()) {
                if (!includeFolder) {
                    // Add only the folder's contents.
                    File[] files = src.listFiles();
                    ArrayList list = new ArrayList();
                    Collections.addAll(list, files);
                    zipFile.addFiles(list, parameters);
                } else {
                    // Add the folder itself.
                    zipFile.addFolder(src, parameters);
                }
            } else {
                zipFile.addFile(src, parameters);
            }
            return destZipFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String buildDestinationZipFilePath(File src, String destPath) {
        if (CBUtil.isEmpty(destPath)) {
            if (src.isDirectory()) {
                destPath = src.getParent() + File.separator + src.getName() + ".zip";
            } else {
                String fileName = src.getName().lastIndexOf(".") < 0 ? src.getName()
                        : src.getName().substring(0, src.getName().lastIndexOf("."));
                destPath = src.getParent() + File.separator + fileName + ".zip";
            }
        } else {
            createDestDirectoryIfNecessary(destPath);
            // A path ending in a separator is a folder; name the zip after the source.
            if (destPath.endsWith(File.separator)) {
                destPath = destPath + (src.isDirectory() || src.getName().lastIndexOf(".") < 0 ? src.getName()
                        : src.getName().substring(0, src.getName().lastIndexOf("."))) + ".zip";
            }
        }
        return destPath;
    }

    private static void createDestDirectoryIfNecessary(String destParentFolder) {
        File destDir = null;
        if (destParentFolder.endsWith(File.separator)) {
            destDir = new File(destParentFolder);
        } else {
            destDir = new File(destParentFolder).getAbsoluteFile().getParentFile();
        }
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
    }

}
