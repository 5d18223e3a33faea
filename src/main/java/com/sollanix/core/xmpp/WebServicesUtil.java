/*
 * Sends a local file to port 9090 of a host read from Preferences, and saves a file fetched from a
 * URL to a local path. Both upload variants post to the same plugin endpoint and read its JSON
 * reply through HttpClientUtil.parseEntity into an UploadFileMessage, returning that message as
 * the download path when isOK holds and an empty string otherwise. One variant sends a multipart
 * body through Commons HttpClient; the other streams the raw file bytes through HttpURLConnection
 * and passes the name and type as request headers. No method throws: failures are printed or
 * logged and show up only in the return value.
 */
package com.sollanix.core.xmpp;

import android.content.Context;
import android.util.Log;

import com.sollanix.phonetaxi.bean.UploadFileMessage;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.json.JSONObject;

public class WebServicesUtil {

	/**
	 * 文件上传接口
	 * @param selectedPath 文件存储路径
	 * @param context
	 */

	
	// for send a file share
	public static String uploadFile(String selectedPath,Context context) {

		// The host is read from preferences on each call, so a changed server setting applies to
		// the next upload.
		String webserviceIP = Preferences.getServer(context);
		

		// Stays empty unless the server answers 200 with a reply whose isOK holds.
		String downloadPath = "";
		File targetFile = new File(selectedPath);


		String targetURL = "http://" + webserviceIP + ":9090"
				+ "/plugins/fileUploads/fileuploads?type=uploadfile";
		
		System.out.println(targetURL);

		PostMethod filePost = new PostMethod(targetURL);
		try {
			// The single file part is named after the file itself, the last segment of
			// selectedPath.
			Part[] parts = { new FilePart(targetFile.getName(), targetFile) };

			filePost.setRequestEntity(new MultipartRequestEntity(parts,
					filePost.getParams()));

			HttpClient client = new HttpClient();
			// Only connecting is bounded, at 5000 ms; no limit is set here on reading the reply.
			client.getHttpConnectionManager().getParams()
					.setConnectionTimeout(5000);
			int status = client.executeMethod(filePost);
			if (status == HttpStatus.SC_OK) {
				String tmpJson = filePost.getResponseBodyAsString();
				System.out.println(tmpJson);
				JSONObject jsonobj = new JSONObject(tmpJson);
				UploadFileMessage ufMessage = (UploadFileMessage)HttpClientUtil.parseEntity(UploadFileMessage.class,jsonobj, true);
				if(ufMessage.isOK()){
					downloadPath = ufMessage.getMessage();
				}
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the connection is released even when parsing
			// the reply throws.
			filePost.releaseConnection();
		}

		return downloadPath;
	}
	
	/**
	 * 文件上传到服务器
	 * @param selectedPath 文件存储路径
	 * @param context
	 */
	public static String uploadFile(String selectedPath,String fileType ,String fileName,Context context) {
		String webserviceIP = Preferences.getServer(context);
		// Empty unless the reply parses and isOK holds; it is also the text the toast shows at the
		// end, empty on failure.
		String downloadPath = "";
		String urlServer = "http://" + webserviceIP + ":9090"
				+ "/plugins/fileUploads/fileuploads?type=uploadfile";

		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;

		String boundary = "*****";

		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		// Used both as the streaming chunk size and as the largest single read, so the file is
		// sent in pieces of at most 1 MB.
		int maxBufferSize = 1 * 1024 * 1024;

		File file = new File(selectedPath);
        
		try {
			FileInputStream fileInputStream = new FileInputStream(file);

			URL url = new URL(urlServer);
			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setConnectTimeout(500000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Chunked mode sends the body as it is written, so no Content-Length has to be known
			// before sending.
			connection.setChunkedStreamingMode(maxBufferSize);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			connection.setRequestProperty("filename", fileName);//单独增加的filename
			connection.setRequestProperty("filetype", fileType);//单独增加的filetype

			outputStream = new DataOutputStream(connection.getOutputStream());

			// Each read asks for min(available, 1 MB): a 2.5 MB file gives 1 MB, 1 MB, then 0.5
			// MB, after which available is 0, a read of 0 bytes returns 0 and the loop ends.
			bytesAvailable = fileInputStream.available();
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// Close
			fileInputStream.close();
			outputStream.flush();
			outputStream.close();
			outputStream = null;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This step runs after the send step whatever its outcome; any exception here is caught
		// and leaves downloadPath empty.
		try {
			// Response from the server
			DataInputStream inStream = new DataInputStream(
					connection.getInputStream());
			String str = "";
			String tmpJson = "";
			// Reply lines are joined without separators, which keeps a JSON body parseable since
			// line breaks there can only be whitespace.
			while ((str = inStream.readLine()) != null) {
				tmpJson += str;
			}
			System.out.println("tmpJson=" + tmpJson);
			JSONObject jsonobj = new JSONObject(tmpJson);
			UploadFileMessage ufMessage = (UploadFileMessage)HttpClientUtil.parseEntity(UploadFileMessage.class,jsonobj, true);
			if(ufMessage.isOK()){
				downloadPath = ufMessage.getMessage();
			}
			
			inStream.close();							

		} catch (IOException e) {
			Log.e("Debug", "error: " + e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 返回下载路径
		DialogUtil.showLongToast(context, downloadPath);

		return downloadPath;
	}

	
	/**
	 * 文件下载接口
	 * @param path 文件下载地址
	 * @param downloadPath 文件存放路径
	 * @param context
	 * @return 是否下载成功
	 */
	public static boolean downloadFile(String path,String downloadPath,Context context) {
		// Starts true and is cleared by any exception, so the result tells only whether every step
		// ran without throwing.
		boolean isok = true;
		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		try {
			URL url;
			url = new URL(path);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			urlConnection.connect();

			File file = new File(downloadPath);
		    // The target file is created or truncated before any data arrives, so a failure after
		    // this leaves an empty or partial file at downloadPath.
		    fileOutput = new FileOutputStream(file);

			// Stream used for reading the data from the internet
			inputStream = urlConnection.getInputStream();

			urlConnection.getContentLength();

			int downloadedSize = 0;

			byte[] buffer = new byte[1024 * 1024];
			int bufferLength;

			// read blocks until data arrives and returns -1 at end of stream, which ends the loop;
			// each pass writes only the bufferLength bytes actually read.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isok = false;
		} catch (IOException e) {
			e.printStackTrace();
			isok = false;

		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		} finally {
			// Close errors are swallowed so they cannot change isok, and the disconnect below
			// still runs.
			try {
				if (fileOutput != null)
					fileOutput.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		System.out.println(downloadPath);
		return isok;
	}
}
