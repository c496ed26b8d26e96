/*
 * Downloads one magazine issue in the background and reports when it is done. The constructor sets
 * up a per-issue folder under a base path shared through GlobalContent, and onPreExecute starts a
 * separate task that fetches two catalog cover images. doInBackground gets issue.xml, either from
 * the cached copy on disk or from the server, and stores it AES-encrypted. It then decrypts and
 * SAX-parses it, and the handler's endDocument hands the still-missing page, thumbnail and
 * resource files to readAsYouDownload. That method fetches them one at a time and sends local
 * progress broadcasts. onPostExecute marks the content downloaded only if readAsYouDownload set
 * downloadStatus to FINISHED, and in either case it notifies the DownloadServiceInterface.
 */
package com.obrolix.magazinecentral.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.interfaces.ConnectivityListener;
import com.obrolix.magazinecentral.interfaces.DownloadServiceInterface;
import com.obrolix.magazinecentral.util.MCSharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements ConnectivityListener so that a network-available callback can start this same task;
 * an AsyncTask instance runs at most once, so a second start throws IllegalStateException, which
 * networkStateChanged catches.
 */
public class DownloadTask extends AsyncTask implements ConnectivityListener {
    private Content content = null;
    public static final String TAG = "DownloadTask";
    /**
     * Overwritten in the constructor with the content's own type; its ordinal is sent as the dtype
     * parameter of the zip size request.
     */
    private Constants.DOWNLOAD_TYPE downloadType = Constants.DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD;
    /**
     * Stays null unless every missing file arrived in readAsYouDownload; onPostExecute treats null
     * as not finished.
     */
    public Constants.DOWNLOAD_STATUS downloadStatus = null;
    private String issueFolderPath = null;
    private Context mContext;
    private MCSharedPreferences sharedPreferences;
    private DownloadServiceInterface downloadServiceInterface;

    public DownloadTask(MCSharedPreferences sharedPreferences, DownloadServiceInterface downloadServiceInterface, Content content) {
        mContext = MyApplication.getAppContext();
        this.sharedPreferences = sharedPreferences;
        this.downloadServiceInterface = downloadServiceInterface;
        this.content = content;

        downloadType = this.content.getDownloadType();
        issueFolderPath = GlobalContent.issueFolderPath;
        // GlobalContent.issueFolderPath must not be null here; empty means it has not been loaded
        // yet, so it is read from preferences and cached globally for later tasks.
        if (issueFolderPath.isEmpty()) {
            issueFolderPath = this.sharedPreferences.getString("issueFolderPath");
            GlobalContent.issueFolderPath = this.issueFolderPath;
        }
        // The id is appended with no separator, so the base path must already end with one, e.g.
        // base "/data/issues/" and id "42" give "/data/issues/42".
        issueFolderPath = GlobalContent.issueFolderPath + content.getId();
        // Each new task overwrites this global, so it names only the most recently constructed
        // download.
        GlobalContent.currentDownloadingIssue = this.content;

        File file = new File(issueFolderPath);
        if (!file.exists()) {
            // mkdir creates only the last path level and returns false if the parent is missing;
            // later writes into the folder then fail inside their own catch blocks.
            file.mkdir();
        }
    }

    public Content getContent() {
        return content;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cover images are fetched on the thread pool in parallel with this task; neither waits
        // for the other, and both use downloadFile.
        new DownloadMagazineThumbs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Also used as the 1024 divisor when converting bytes to megabytes in readAsYouDownload.
     */
    final int BUFFER_SIZE = 1024;
    private long downloaded = 0L;
    /**
     * Set only after issue.xml is fetched in this run, so that a fresh file that fails to decrypt
     * or parse is deleted but not fetched again in a loop.
     */
    private boolean issueXmlDownloaded = false;

    @Override
    protected Object doInBackground(Object[] params) {
        // All work runs synchronously here, including the XML parse and every file download
        // triggered from endDocument; the returned id reaches onPostExecute, which does not use
        // it.
        initiateReadAsYouDownload();
        return content.getId();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Object aObject) {
        super.onCancelled(aObject);
    }

    @Override
    public void networkStateChanged(boolean isAvailabel) {
        if (isAvailabel) {
            try {
                // Passes null params; the background work reads only fields set in the
                // constructor.
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The state is set to downloading before anything is fetched, and it changes to downloaded
     * only in onPostExecute on success.
     */
    public void initiateReadAsYouDownload() {
        content.setContentState(Constants.ContentState.ContentStateDownloading);
        File file = null;
        String issueXMLPath = issueFolderPath.concat("/issue.xml");
        file = new File(issueXMLPath);
        // A cached issue.xml is reused; if it cannot be decrypted or parsed, parseIssueXml deletes
        // it and calls this method once more, which then downloads it.
        if (file.exists()) {
            parseIssueXml(issueXMLPath);
            return;
        }

        // If the fetch fails nothing is parsed, downloadStatus stays null, and onPostExecute
        // reports the content without marking it downloaded.
        if (downloadIssueXmlFile()) {
            issueXmlDownloaded = true;
            parseIssueXml(issueXMLPath);
        }

    }


    public boolean downloadIssueXmlFile() {
        boolean result = false;
        try {
            String issueXMLPathURL = String.format("https://%s/Content/%s/%s/%s", content.getWebUrl(), content.getPublisherId(), content.getId(), "issue.xml");

            Log.e("jdoe", " issueXMLPathURL  " + issueXMLPathURL);

            URL url = new URL(issueXMLPathURL);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            // Any response other than 200 returns false before any file is written.
            int status = urlConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // available() is only an initial capacity hint; the buffer grows as the loop reads the
            // full body.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(in.available());
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                bout.write(buf, 0, len);
            }
            // The XML is encrypted before it is saved, so issue.xml on disk is never plain text;
            // parseIssueXml decrypts it with the same key string.
            try {
                String unsafeKey = "YOUR_16BYTE_KEY!";
                byte[] plaintext = bout.toByteArray();
                // getBytes uses the platform default charset; the resulting length must be a valid
                // AES key size (16, 24 or 32 bytes), or cipher.init throws and result stays false.
                byte[] rawKey = unsafeKey.getBytes();
                byte[] encrypted = encrypt(rawKey, plaintext);

                File file = new File(issueFolderPath + "/" + "issue.xml");

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(encrypted);
                bos.flush();
                bos.close();
                // true only once the encrypted bytes are written and the stream is closed.
                result = true;
            } catch (Exception x) {
                x.printStackTrace();
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the provider's default mode and padding for "AES"; decrypt must ask for the same
     * transformation for the round trip to succeed.
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        javax.crypto.spec.SecretKeySpec skeySpec = new javax.crypto.spec.SecretKeySpec(raw, "AES");
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    // Decrypt
    public static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        javax.crypto.spec.SecretKeySpec skeySpec = new javax.crypto.spec.SecretKeySpec(raw, "AES");
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    public void parseIssueXml(String issueXMLPath) {
        File issueFile = null;

        issueFile = new File(issueXMLPath);

        byte[] decrypted = null;
        try {
            FileInputStream fis = new FileInputStream(issueFile);
            // The buffer is sized from available(), which for a local file stream is normally the
            // remaining file length.
            byte[] fileBytes = new byte[fis.available()];
            fis.read(fileBytes);
            fis.close();
            String unsafeKey = "YOUR_16BYTE_KEY!";
            decrypted = decrypt(unsafeKey.getBytes(), fileBytes);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ex) {
            // A decryption failure, such as bad padding from a corrupt or foreign file, lands
            // here: the file is deleted and refetched only if it was a cached copy.
            ex.printStackTrace();
            // unable to decrypt the file, so delete it from the downloaded path and fetch it again
            issueFile.delete();
            if (!issueXmlDownloaded) {
                initiateReadAsYouDownload();
            }
            return;
        }

        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        try {
            SAXParser saxParser = parserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            try {
                // Stops the parser from resolving external entities named in the document; a
                // parser that rejects a feature throws SAXException, which is logged while parsing
                // continues.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException fex) {
                fex.printStackTrace();
            }
            IssueXMLParserHandler issueXMLParserHandler = new IssueXMLParserHandler();
            xmlReader.setContentHandler(issueXMLParserHandler);
            // parse invokes the handler callbacks on this thread, and endDocument starts every
            // file download, so parse returns only after readAsYouDownload finishes.
            InputSource is = new InputSource(new ByteArrayInputStream(decrypted));
            xmlReader.parse(is);
        } catch (ParserConfigurationException pex) {
            pex.printStackTrace();
        } catch (SAXException sex) {
            sex.printStackTrace();
            issueFile.delete();
            // Only a cached file is fetched again: one just fetched would fail the same way.
            if (!issueXmlDownloaded) {
                initiateReadAsYouDownload();
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * totalCount is the number of files the XML lists and fileCount the number of those still
     * missing; with 10 listed and 3 missing, the request says isResumed=1.
     */
    public void readAsYouDownload(ArrayList<String> fileListToDownload, ArrayList<String> resourcesArrayList, int totalCount, int fileCount, ArrayList<String> tocFileNameList) {
        String zipAssetPath;
        // Equal counts mean no listed file is on disk yet, so the request sends isResumed=0;
        // zipAssetPath is used only for the HEAD size request below.
        if (totalCount == fileCount) {

            zipAssetPath = String.format("https://www.digital-issues.example/Distributionv3/Handlers/Downloadv3.ashx?uid=%s&pid=%s&tid=%s&tp=z&type=%d&dtype=%d&isResumed=%d",
                    "YOUR_APP_UID", content.getPublisherId(), content.getId(), mContext.getResources().getInteger(R.integer.app_type),
                    downloadType.ordinal(), 0);
        } else {
            zipAssetPath = String.format("https://www.digital-issues.example/Distributionv3/Handlers/Downloadv3.ashx?uid=%s&pid=%s&tid=%s&tp=z&type=%d&dtype=%d&isResumed=%d",
                    "YOUR_APP_UID", content.getPublisherId(), content.getId(), mContext.getResources().getInteger(R.integer.app_type),
                    downloadType.ordinal(), 1);
        }

        int count = 0;
        FileOutputStream fOut = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        // Get the zip asset file size and update the downloaded file percentage when download type is "ReadAsYouDownload"
        try {
            URL url = new URL(zipAssetPath);
            Log.e("jdoe", "zipAssetURL   " + url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("HEAD");
            urlConnection.connect();
            // getContentLength returns -1 when the server sends no length, which makes both sizes
            // below negative.
            int fileSize = urlConnection.getContentLength();
            // Bytes to megabytes: 5242880 bytes / 1024 / 1024 = 5.0 MB, and with totalCount 10
            // each file counts as 0.5 MB.
            float totalSizeInMB = (fileSize / (float) BUFFER_SIZE) / BUFFER_SIZE;
            // Float division, so totalCount 0 yields Infinity or NaN rather than an exception.
            float sizePerFileInMB = totalSizeInMB / totalCount;
            urlConnection.disconnect();

            Intent downloadProgressIntent = new Intent("com.obrolix.DownloadProgressReceive");
            downloadProgressIntent.putExtra("contentId", content.getId());
            // Sends the total size as a float in megabytes (1048576 = 1024 * 1024), matching the
            // unit of the later "downloaded" extras.
            downloadProgressIntent.putExtra("total", fileSize / (float) 1048576);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(downloadProgressIntent);

            for (String fileName : fileListToDownload) {
                // Cancellation is checked only between files, so a file already in progress
                // finishes first.
                if (isCancelled()) {
                    break;
                }
                // Names that resolve outside the issue folder, such as "../x", are skipped and
                // never counted, so the issue cannot reach FINISHED.
                if (!isInsideFolder(issueFolderPath, fileName)) {
                    continue;
                }
                // Resource files are downloaded to a temporary path on external storage and then
                // renamed into the issue folder.
                if (resourcesArrayList.contains(fileName)) {
                    if (!isInsideFolder(Environment.getExternalStorageDirectory().getPath(), fileName)) {
                        continue;
                    }
                    fOut = null;
                    in = null;
                    out = null;
                    File downloadedFile = null;
                    try {
                        String AbsoluteSDCardFilePath = issueFolderPath + "/" + fileName;
                        String SDCardFilePath = Environment.getExternalStorageDirectory() + "/" + fileName;

                        downloadedFile = new File(SDCardFilePath);

                        // A partial file left at the temporary path sets the resume offset: 4096
                        // bytes already present sends "bytes=4096-" and opens the file in append
                        // mode.
                        long size = 0;
                        if (downloadedFile.exists()) {
                            size = downloadedFile.length();
                        }

                        String assetPath = String.format("https://%s/Content/%s/%s/%s", content.getWebUrl(), content.getPublisherId(), content.getId(), fileName);
                        Log.e("jdoe", " resourceURL  " + assetPath);
                        URL zipURL = new URL(assetPath);
                        urlConnection = (HttpURLConnection) zipURL.openConnection();

                        urlConnection.setRequestProperty("Range", "bytes=" + size + "-");
                        urlConnection.setConnectTimeout(30000);
                        urlConnection.setReadTimeout(30000);
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        // Output stream
                        if (size == 0) {
                            fOut = new FileOutputStream(downloadedFile);
                        } else {
                            fOut = new FileOutputStream(downloadedFile, true);
                        }
                        out = new BufferedOutputStream(fOut, BUFFER_SIZE);


                        byte data[] = new byte[BUFFER_SIZE];
                        int c = 0;
                        while ((c = in.read(data, 0, BUFFER_SIZE)) >= 0) {
                            out.write(data, 0, c);
                        }

                        // renameTo returns false rather than throwing, for example across mount
                        // points; the file then never appears in the issue folder and is not
                        // counted below.
                        downloadedFile.renameTo(new File(AbsoluteSDCardFilePath));
                    } catch (SocketTimeoutException ste) {
                        Log.e(TAG, "SocketTimeoutException Occured : " + ste.toString());
                        ste.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (fOut != null) {
                            fOut.flush();
                            fOut.close();
                        }
                        if (in != null)
                            in.close();

                        // After a successful rename the temporary path no longer exists; any file
                        // still there is deleted.
                        if (downloadedFile != null && downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                    }
                } else {
                    String fileURL = String.format("https://%s/Content/%s/%s/%s", content.getWebUrl(), content.getPublisherId(), content.getId(), fileName);
                    Log.e("jdoe", " imageURL " + fileURL);
                    // downloadFile writes only on HTTP 200 and leaves an existing file untouched,
                    // so the existence check below decides whether this file counts.
                    downloadFile(fileURL, issueFolderPath + "/" + fileName);

                    // Names containing "_t" are thumbnails and get no TOC image; for "p1.jpg" with
                    // "p1" in the TOC list, "p1_toc.jpg" is fetched into the issue folder.
                    if (!fileName.contains("_t")) {//Downloading TOC thumbnail images start
                        String[] imageFileName = fileName.split("\\.");
                        String fileNameWithoutExtn = imageFileName[0];
                        if (tocFileNameList.contains(fileNameWithoutExtn) && isInsideFolder(issueFolderPath, fileNameWithoutExtn + "_toc." + imageFileName[1])) {
                            String tocFileURL = String.format("https://%s/Content/%s/%s/%s", content.getWebUrl(), content.getPublisherId(), content.getId(), fileNameWithoutExtn + "_toc." + imageFileName[1]);
                            Log.e("jdoe", " tocURL " + tocFileURL);
                            downloadFile(tocFileURL, issueFolderPath + "/" + fileNameWithoutExtn + "_toc." + imageFileName[1]);
                        }
                    }
                // Downloading TOC thumbnail images end
                }

                // A file that failed to download is not counted, so the issue is not marked downloaded.
                if (!new File(issueFolderPath + "/" + fileName).exists()) {
                    continue;
                }
                count++;
                Intent intent = new Intent(downloadProgressIntent);
                // Already-present files count as downloaded: with 0.5 MB per file, totalCount 10
                // and fileCount 3, the first success reports 0.5 * (10 - 3 + 1) = 4.0 MB.
                intent.putExtra("downloaded", sizePerFileInMB * (totalCount - fileCount + count));
                intent.putExtra("fileName", fileName);
                // Progress is broadcast only while the global running flag is set, but the file is
                // counted either way.
                if (GlobalContent.isDownloadRunning) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after an exception; an empty download list gives 0 == 0 and so counts as
            // finished.
            if (fileCount == count) {
                downloadStatus = Constants.DOWNLOAD_STATUS.FINISHED;
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; the added separator
     * stops "/a/issue1" from matching a target in "/a/issue10". An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folderPath, String name) {
        try {
            String base = new File(folderPath).getCanonicalPath();
            String target = new File(folderPath, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {

    }

    @Override
    protected void onPostExecute(Object aObject) {
        super.onPostExecute(aObject);

        if (downloadStatus == Constants.DOWNLOAD_STATUS.FINISHED) {
            // Only full success marks the content downloaded; the listener is still told in every
            // other completed case.
            content.setContentState(Constants.ContentState.ContentStateDownloaded);
        }
        // AsyncTask skips onPostExecute when the task is cancelled, so a cancelled download does
        // not reach this call.
        downloadServiceInterface.downloadFinished(content);
    }


    /**
     * Reads the whole response into memory, then writes it only if the target does not exist yet;
     * errors and non-200 responses are logged or ignored, and callers check whether the file
     * exists.
     */
    public void downloadFile(String fileURL, String downloadPath) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        ByteArrayOutputStream buffer = null;
        try {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            int status = urlConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return;
            }
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            buffer = new ByteArrayOutputStream(inputStream.available());
            byte[] chunkBytes = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(chunkBytes)) != -1) {
                buffer.write(chunkBytes, 0, bytesRead);
            }
            byte[] fileBytes = buffer.toByteArray();
            File outputFile = new File(downloadPath);
            // The existence check comes after the body is read, so an existing file stays as it is
            // and the fetched bytes are discarded.
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            } else {
                return;
            }
            outputStream = new FileOutputStream(outputFile);
            outputStream.write(fileBytes);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (buffer != null) {
                    buffer.flush();
                    buffer.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Collects file names during one parse of the decrypted issue.xml and starts the downloads
     * from endDocument, using the outer task's folder and methods.
     */
    public class IssueXMLParserHandler extends DefaultHandler {

        ArrayList<String> downloadableFileNames = new ArrayList<>();
        ArrayList<String> resourceFileNames = new ArrayList<>();
        ArrayList<String> tocFileNames = new ArrayList<>();
        /**
         * Tracks whether the last opened element was contents; page and item elements leave it
         * unchanged, and any other element clears it.
         */
        String currentElementName = "";

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (localName.equalsIgnoreCase("page")) {

                String pageName = attributes.getValue("name");
                String fileTypeName = attributes.getValue("type");
                // A page named "p1" of type "jpg" adds "p1_t.jpg" (thumbnail) and then "p1.jpg"
                // (full page).
                pageName = pageName + "_t." + fileTypeName;
                downloadableFileNames.add(pageName);
                downloadableFileNames.add(attributes.getValue("name") + "." + fileTypeName);
            } else if (localName.equalsIgnoreCase("item") && currentElementName.equalsIgnoreCase("contents")) {
                tocFileNames.add(attributes.getValue("pageName"));
            } else if (localName.equalsIgnoreCase("item")) {
                int index = attributes.getIndex("source");
                // An item with no source attribute is ignored; one with a non-empty vSource is not
                // downloaded.
                if (index != -1) {// items that have a vSource are not downloaded
                    String vSource = attributes.getValue("vSource");
                    if (vSource == null || vSource.isEmpty()) {
                        String sourcePath = String.format(issueFolderPath + "/%s", attributes.getValue("source"));
                        File sourceFile = new File(sourcePath);
                        // Sources already in the issue folder are left out, and new ones go into
                        // both lists so readAsYouDownload takes the resumable path for them.
                        if (!sourceFile.exists()) {
                            downloadableFileNames.add(attributes.getValue("source"));
                            resourceFileNames.add(attributes.getValue("source"));
                        }
                    }
                }

            } else if (localName.equals("contents")) {
                currentElementName = localName;
            } else {
                currentElementName = "";
            }
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            super.error(exception);
            exception.printStackTrace();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
            // Only files not already in the issue folder are kept; the full count still goes along
            // so progress includes files already on disk.
            ArrayList<String> fileListToDownload = new ArrayList<>();
            for (String fileName : downloadableFileNames) {
                File downloadableFile = new File(issueFolderPath + "/" + fileName);
                if (!downloadableFile.exists()) {
                    fileListToDownload.add(fileName);
                }
            }
            int totalFilCount = downloadableFileNames.size();
            int fileCount = fileListToDownload.size();
            // Cleared after counting; fileListToDownload is a separate list and is not affected.
            downloadableFileNames.clear();
            readAsYouDownload(fileListToDownload, resourceFileNames, totalFilCount, fileCount, tocFileNames);

        }

    }

    /**
     * Fetches the issue's two catalog cover sizes using the outer task's content and downloadFile,
     * independently of the page downloads.
     */
    public class DownloadMagazineThumbs extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            downloadThumbImages();
            return null;
        }

        public void downloadThumbImages() {

            // Needs a context to find the app's files directory; without one it fetches nothing.
            if (GlobalContent.context == null) {
                return;
            }
            try {

                // Each size is requested only if its file is missing; if the Catalog folder does
                // not exist, createNewFile in downloadFile throws and the error is logged there.
                String path_200 = GlobalContent.context.getFilesDir() + "/Catalog/" + content.getId() + "_200.jpeg";
                File catalogImageFile = new File(path_200);
                if (!catalogImageFile.exists()) {
                    String imageURLString = String.format("%s?pid=%s&tid=%s_200&tp=i",
                            "https://www.digital-issues.example/Distributionv3/Handlers/Downloadv3.ashx", content.getPublisherId(), content.getId());
                    downloadFile(imageURLString, path_200);
                }

                String path_370 = GlobalContent.context.getFilesDir() + "/Catalog/" + content.getId() + "_370.jpeg";
                catalogImageFile = new File(path_370);
                if (!catalogImageFile.exists()) {
                    String imageURLString = String.format("%s?pid=%s&tid=%s_370&tp=i",
                            "https://www.digital-issues.example/Distributionv3/Handlers/Downloadv3.ashx", content.getPublisherId(), content.getId());
                    downloadFile(imageURLString, path_370);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Object aObject) {
            super.onPostExecute(aObject);

        }
    }

}
