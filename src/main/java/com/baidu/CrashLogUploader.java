/*
 * Builds the body of a POST request that uploads log files as one multipart form part, and tells
 * the host when the server answers. buildRequestBody reads the asset string array "crashlist" as
 * (path, entry name) pairs and packs each readable file into one buffer. Preference 1820 gates the
 * first pair, sent as read, and preference 1821 gates the rest, which are passed through
 * DataCodec.encode first. The packed buffer is wrapped in a form-data part named "bn3". The call
 * throws when nothing was collected.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.util.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class CrashLogUploader extends HttpTask {
	private Context context;
	public CrashLogUploader(Context ctx,TaskHost host){
		super(host);
		context=ctx;
		requestType=65;
		usePost=true;
		url=ResourceStrings.urls[19];
	}
	@Override
	protected final void onResponse(byte[] data){
		if(host!=null)
			host.toUI(65,null);
	}
	@Override
	protected final byte[] buildRequestBody(){
		String config[]=AssetUtil.loadStringArray(context,"crashlist");
		// The array holds pairs, so a 7-string array gives 3 pairs and the last string is ignored.
		int listLen=config.length>>1;
		int dataSize=0;
		int fileSize=0;
		byte[] totalData=null;
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		byte[] data=null;
		// each entry: name, 4-byte little-endian length, content
		if(ImeState.prefs.getBoolean(1820)&&new File(ImeState.baseDir+config[0]).exists()){
			data=AssetUtil.readFile(ImeState.baseDir+config[0],true);
			if(data!=null){
				fileSize=data.length;
				try{
					output.write(config[1].getBytes());
					// dataSize counts 8 for each entry name whatever its byte length, then 4 for
					// the length field and the content size. It is read only as the emptiness
					// check and for the 51200 limit.
					dataSize=8;
					// The length goes low byte first: 300 bytes give 0x2C, 0x01, 0, 0.
					output.write(fileSize&0xff);
					output.write(fileSize>>8&0xff);
					output.write(fileSize>>16&0xff);
					output.write(fileSize>>24&0xff);
					dataSize=12;
					output.write(data);
					dataSize=fileSize+12;
				}catch(Exception x){}
			}
		}

		//other log files
		if(ImeState.prefs.getBoolean(1821)){
			// i always advances by 2 per pair, so it stays at 2*j. When apnIndex is not 2,
			// even pairs are deleted instead of uploaded.
			for(int i=2,j=1;j<listLen;j++){
				boolean even=((j&0x1)==0);
				if(even&&ImeState.apnIndex!=2){
					AssetUtil.deleteFile(ImeState.baseDir+config[i]);
					i=i+2;
				}
				else{
					if(new File(ImeState.baseDir+config[i]).exists()){
						config[i].equals(ResourceStrings.fileNames[55]);
						data=AssetUtil.readFile(ImeState.baseDir+config[i],true);
						++i;
						if(data!=null&&data.length>0){
							try{
								// The length field is taken after encoding, so it gives the size
								// of the encoded bytes.
								data=DataCodec.encode(data);
								fileSize=data.length;
								output.write(config[i].getBytes());
								dataSize+=8;
								output.write(fileSize&0xff);
								output.write(fileSize>>8&0xff);
								output.write(fileSize>>16&0xff);
								output.write(fileSize>>24&0xff);
								dataSize+=4;
								output.write(data);
								dataSize+=fileSize;
							}catch(Exception x){}
						}
						++i;
					}
					else{
						i=i+2;
					}
					// The loop stops only after an even pair has been handled and the running
					// count has reached 51200. Odd pairs never stop it.
					if(even&&dataSize>=51200)
						break;
				}
			}
		}
		try{
			if(dataSize>0){
				totalData=output.toByteArray();
			}
			output.close();
		}catch(Exception x){}
		// The context is dropped here, so later use of this task cannot reach it.
		context=null;
		// Throwing here means no body is built when every file was missing, empty or disabled.
		if(dataSize<=0)
			throw new RuntimeException();
		output=null;
		String DASHES="--";
		String BOUNDARY="6261696475696D65";
	
	    String filename="log";
		String attachment=new StringBuilder("Content-Disposition: form-data;name=\""+"bn3"+"\";filename=\"").append(filename).append("\"").toString();
		try{
			output=new ByteArrayOutputStream();
			// The part header follows multipart/form-data: two dashes plus the boundary, the
			// disposition and content type lines, then a blank line before the data.
			output.write(new StringBuilder(DASHES).append(BOUNDARY).append("\r\n").append(attachment).append("\r\n").append("Content-Type: application/octet-stream").append("\r\n").append("\r\n").toString().getBytes());
		    output.write(totalData);
		    output.write(new StringBuilder("\r\n").append(DASHES).append(BOUNDARY).append(DASHES).append("\r\n").toString().getBytes());
		}catch(Exception ex){
			throw new RuntimeException();
		}
		return output.toByteArray();
	}
}
