/*
 * Turns incoming chat messages into copies whose media data lives on external storage. dealMessage
 * reads the ZXMessageType extension. For voice, image and location messages it passes the Base64
 * body to storeMessageImage, which decodes it and writes it through save under zhuxun/image. The
 * copy's body then holds the file path instead of the data, while text messages are copied
 * unchanged. The static getImageString and getVoiceString methods go the other way, reading a file
 * and returning its bytes as Base64 text.
 */
package com.telrerex.iflayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class MessageFileTranslate {
	private static MessageFileTranslate instance = null;
	
	public static MessageFileTranslate getInstance(){
		if(instance == null){
			instance = new MessageFileTranslate();
		}
		return instance;
	}
	/**
	 * Requires the ZXMessageType extension, which the dispatcher checks before calling. Each
	 * branch copies from, to, message type and every extension onto a new Message, so only the
	 * body differs.
	 */
	public Message dealMessage(Message msg){
		ZXMessageType type = (ZXMessageType)msg.getExtension(ZXMessageType.NAME_SPACE);
		Message newMessage ;
		switch(type.getType()){
		case Message_Text:
			newMessage = new Message();
			newMessage.setBody(msg.getBody());
			newMessage.setFrom(msg.getFrom());
			newMessage.setTo(msg.getTo());
			for (PacketExtension ext : msg.getExtensions()) newMessage.addExtension(ext);
			newMessage.setType(msg.getType());
			break;
		case Message_Voice:
			// File names join the sender and the current milliseconds: "user@host/phone" at 12345
			// gives "user@host/phone_12345.amr", which storeMessageImage flattens to
			// "user_host_phone_12345.amr".
			Date nowDate = new Date();
			String fileNameString = msg.getFrom() + "_" + nowDate.getTime() + ".amr";
			String pathString = storeMessageImage(msg.getBody(), fileNameString);
			// Only the voice case also overwrites the incoming message's body. If saving failed,
			// the path is null and the copy has no body, so SingleChatManager drops it.
			msg.setBody(pathString);
			newMessage = new Message();
			newMessage.setBody(pathString);
			newMessage.setFrom(msg.getFrom());
			newMessage.setTo(msg.getTo());
			for (PacketExtension ext : msg.getExtensions()) newMessage.addExtension(ext);
			newMessage.setType(msg.getType());
			break;
		case Message_Image:
			Date nowDate2 = new Date();
			String fileNameString2 = msg.getFrom() + "_" + nowDate2.getTime() + ".jpg";
			String pathString2 = storeMessageImage(msg.getBody(), fileNameString2);
			newMessage = new Message();
			newMessage.setBody(pathString2);
			newMessage.setFrom(msg.getFrom());
			newMessage.setTo(msg.getTo());
			for (PacketExtension ext : msg.getExtensions()) newMessage.addExtension(ext);
			newMessage.setType(msg.getType());
			break;
		case Message_Location:
			Date nowDate3 = new Date();
			String fileNameString3 = msg.getFrom() + "_" + nowDate3.getTime() + ".jpg";
			// The body is read as prefix=data: the text before the first '=' is kept, and the
			// piece after it is decoded and stored, giving prefix=path.
			String[] parts = msg.getBody().split("=");
			String pathString3 = storeMessageImage(parts[1], fileNameString3);
			newMessage = new Message();
			newMessage.setBody(parts[0]+"=" + pathString3);
			newMessage.setFrom(msg.getFrom());
			newMessage.setTo(msg.getTo());
			for (PacketExtension ext : msg.getExtensions()) newMessage.addExtension(ext);
			newMessage.setType(msg.getType());
			break;
		// Any other type yields an empty Message with no body, which SingleChatManager ignores.
		default:
			newMessage = new Message();
			break;
		}
		return newMessage;
	}
	public String storeMessageImage(String dataStr, String fileName){	
		// Replacing '/' keeps the sender's resource part from adding folder levels to the path.
		String newNameString = fileName.replace('/', '_').replace('@', '_');
		String imagePath = Environment.getExternalStorageDirectory()+ "/zhuxun" + "/image/"+newNameString;
		File dir = new File(Environment.getExternalStorageDirectory() + "/zhuxun");
		// mkdir creates only one level, so the parent folder has to exist before the image folder
		// is made.
		if(!dir.exists()){
			dir.mkdir();
		}
		File imageDir = new File(Environment.getExternalStorageDirectory()	 + "/zhuxun" +"/image");
		if(!imageDir.exists()){
			imageDir.mkdir();
		}
		File file = new File(imagePath);
		// Returns the full path on success and null if the write fails; malformed Base64 makes
		// Base64.decode throw instead.
		byte[] data = Base64.decode(dataStr, Base64.DEFAULT);	
		boolean isok = save(data, imagePath);
		if(!isok){
			imagePath = null;
		}
		return imagePath;
	}
	
	/**
	 * Re-encodes the decoded bitmap as a quality-100 JPEG, so the result is JPEG data whatever the
	 * file format; returns null if the file can't be decoded.
	 */
	public static String getImageString(String imgFilePath)    {
	    Bitmap mBitmap = BitmapFactory.decodeFile(imgFilePath);  
	    String imageString=null;
	    if (mBitmap != null) 
	    { 
	       	ByteArrayOutputStream out = new ByteArrayOutputStream();
	      
	    	mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	      
	    	imageString=Base64.encodeToString(out.toByteArray(), Base64.DEFAULT); 
	        	
		    System.out.println(imageString);
	    }
	    return imageString;
	 }
	 
	 public static String getVoiceString(String filePath){		 
		File file = new File(filePath);
		try (FileInputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length plus slack, and only the bytes that the
			// single read returned are encoded. Any I/O exception gives null.
			byte[] buffer = new byte[(int) file.length()+100];
			int length = in.read(buffer) ;
			return Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	 
	public static String getImageString(Bitmap mBitmap){  
    String imageString=null;
    if (mBitmap != null) 
    { 
       	ByteArrayOutputStream out = new ByteArrayOutputStream();
      
    	mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      
    	imageString=Base64.encodeToString(out.toByteArray(), Base64.DEFAULT); 
        	
	    System.out.println(imageString);
    }
    return imageString;
	}
	/**
	 * Returns true only after both the write and the close succeed; exceptions are swallowed and
	 * reported as false.
	 */
	public boolean save(byte[] data,String filePath){
		boolean isOk = false;
		try {
			File file = new File(filePath);
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(data);		
			fout.close();		
			isOk = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return isOk;
	}

}
