/*
 * Fetches an advertisement over HTTP, downloads its image, and keeps ad counters in a persistent
 * record store. requestAd sends the impression count, game time, ad id and uid as query
 * parameters. It then splits the reply into an image URL, uid and ad id before showImage loads the
 * picture, and on failure control returns to the game screen. Static store helpers keep one UTF
 * string in record 1 of the form adImpression@gameTime/uid*adId, cached in settings; parseSettings
 * and saveSettings convert between that string and the instance fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AdManager{

	UrbanCombat_N60 game;
	String imageUrl;	
    String response;
    String uid;
    String configString;
	String adId;
	Image image;
    int adImpression;
    int gameTime;  
	/**
	 * Set to 1 after an ad image is obtained and to 0 after a failure in requestAd.
	 */
	int status;
	HttpConnection connection;
	/**
	 * Shared by all instances and null whenever the store is closed, which writeRecord uses to
	 * decide whether to open and close it around a write.
	 */
	static RecordStore recordStore;
	/**
	 * Becomes true once openStore has loaded or created the record; later openStore calls skip the
	 * read, and getSettings stops reopening the store.
	 */
	static boolean storeOpened;
	/**
	 * Cached record text; it stays null until a load succeeds, and writeRecord updates it even
	 * when the store write fails.
	 */
	static String settings;
	
	public AdManager(UrbanCombat_N60 instance) {
        game         = instance;
	}
	
    public final void requestAd() {
        try {
            // Cleared so characters from an earlier reply are not appended to.
            response = "";
            final String url = "http://www.adserver.example/enrapture/backend/enrapturesubmit2.asp?game=UrbanCombat&series=N240_320&publisher=global&country=global&Adimpression="+adImpression+"&Gametime="+gameTime+"&adid="+adId+"&UID="+uid;
  
            connection    = (HttpConnection)Connector.open(url);
            final InputStream inputStream   = connection.openInputStream();
            // getLength returns -1 when the server sends no length, which sends reading to the
            // byte-by-byte loop below.
            final int         length        = (int)connection.getLength();
            final int         responseCode  = connection.getResponseCode();

            if (length > 0) {
                final byte[] buf    = new byte[length];
                inputStream.read(buf);
                for (int i = 0; i < buf.length; i++) {
                    // Each byte becomes one char, so only single-byte text comes through
                    // unchanged.
                    response+=(char)buf[i];    
                }
            }
            else {
                int ch;
                while ((ch = inputStream.read()) != -1) {
                    response+=(char)ch;     
                }
            }

        } catch (Exception e) {
        	status = 0;
        	UrbanCombat_N60.screenState = 0;
        	game.display.setCurrent(game.gameScreen);
            e.printStackTrace();
            
        }     
        finally {           
            // Also runs after a failed request; with an empty response indexOf gives -1, substring
            // throws, and the catch below returns to the game screen.
            try {
                // response format: imageUrl~uid*adId
                imageUrl    = response.substring(0, response.indexOf((int)'~'));
                uid         = response.substring(response.indexOf((int)'~')+1, response.indexOf((int)'*'));
                adId        = response.substring(response.indexOf((int)'*')+1, response.length());       
                showImage();
                connection.close();
                connection = null;
                System.gc(); 
            }catch (Exception e) {
            	e.printStackTrace();
            	status = 0;
            	UrbanCombat_N60.screenState = 0;
            	game.display.setCurrent(game.gameScreen);
            }
         }
    }
     
    private void showImage() {
    	try {
    		// The counters restart at zero only when an image was obtained, so failed attempts
    		// keep adding to the values sent next time.
    		if ((image = downloadImage(imageUrl)) != null) {  
    			adImpression = 0;
    			gameTime     = 0; 
    			status = 1;
    			UrbanCombat_N60.screenState = 0;
    			game.display.setCurrent(game.gameScreen);
    		}
    		return;
    	}
    	catch (Exception e) {
    		// Errors here are only logged; status and the current screen are left unchanged.
    		System.err.println("Msg: " + e.toString());    
        }
    }
    
    /**
     * Reads the whole body into a byte array, either at the declared length or by copying until
     * end of stream. It decodes the bytes with Image.createImage and also stores the result in the
     * image field, while the finally block closes the stream, connection and buffer whether or not
     * decoding succeeds.
     */
    private Image downloadImage(final String url) throws IOException {

        // Open a content connection.
        ContentConnection connection    = (ContentConnection)Connector.open(url);
        DataInputStream   dataStream    = connection.openDataInputStream();
        ByteArrayOutputStream raw = null;
        image                           = null;
        // Check to see whether the ContentConnection's length is
        // available, and use the length if so.
        try {
            // if the length is known, read it all in
            int len = (int)connection.getLength();
            if (len != -1) {
                byte[] data = new byte[len];
                dataStream.readFully(data);
                // Create an Image from the image data that you read
                // into the byte array.
                image = Image.createImage(data,
                                          0,
                                          data.length);
                System.err.println(data);
                System.err.println(data.length);
            } else {
                // Create a temporary byte array output stream and
                // write the bytes read into it.
                raw = new ByteArrayOutputStream();
                int ch;
                while ((ch = dataStream.read()) != -1) {
                    raw.write(ch);
                }

                // Extract the complete data byte array, then
                // close the temporary output stream.
                byte[] data = raw.toByteArray();
                raw.close();

                // Create an Image from the image data that you
                // created with the byte array output stream.
                image = Image.createImage(data,
                                          0,
                                          data.length);
                System.err.println(data);
                System.err.println(data.length);
            }
        }
        finally {

            // Clean up the streams and content connection in the finally
            // block.
            if (dataStream != null) dataStream.close();
            if (connection != null) connection.close();
            if (raw        != null) raw.close();
        }

        // Check if the Image creation succeeded
        if (image == null) {
            return null;
        } else {
            // Return the image
            return image;
        }
    }    
    
    /**
     * Adds the first record with all four values set to 0; on any failure the store is closed,
     * leaving recordStore null.
     */
    private static void writeDefaultRecord() { 
		try {	
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(byteArrayOutputStream);
			byte[] ba;
			
			try {
				settings = "0@0/0*0";
				dout.writeUTF(settings);
				ba = byteArrayOutputStream.toByteArray();
				dout.close();
			} catch (IOException e) {
					// Rethrown as a store exception so the single outer catch handles both kinds
					// of failure.
					throw (new RecordStoreException());
			}		
			recordStore.addRecord(ba, 0, ba.length);
	    } catch (RecordStoreException e) {
	    	closeStore();
		}
    }

    /**
     * Opens or creates the store and leaves it open. On its first success it loads record 1 into
     * settings, writing defaults when the store is empty or the saved text is empty. Exceptions
     * are swallowed and leave storeOpened false, so a later getSettings tries again.
     */
    private static void openStore()	{
		try	{			
			recordStore = RecordStore.openRecordStore("Enranpture", true);
			
			if (storeOpened)
					return;
					
			int numRec = recordStore.getNumRecords();									
			if (numRec == 0) {
				writeDefaultRecord();
			} else {
				// Record IDs start at 1, so the record added by writeDefaultRecord is in this
				// slot.
				byte[] b = recordStore.getRecord(1);									
				if (b != null) {
					try	{
						ByteArrayInputStream bais = new ByteArrayInputStream(b);
						DataInputStream dis = new DataInputStream(bais);
						settings = dis.readUTF();
						dis.close();			
							
						// An empty string lacks the separators parseSettings looks for, so it is
						// replaced by the default.
						if (settings.equals("")) {					
							settings = "0@0/0*0";
							writeRecord(settings);
						}
					} catch (IOException e33) {
					}   
				}
			}
			storeOpened = true;
			
		} catch (RecordStoreException ex) {
		}
    }


    /**
     * Does nothing when no store is open; nulling the field marks the store as closed for
     * writeRecord.
     */
    private static void closeStore() {		
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
			recordStore = null;
		}
    }

    private static void writeRecord(String s) {
		byte[] ba;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(byteArrayOutputStream);
			try {
				dout.writeUTF(s);
				ba = byteArrayOutputStream.toByteArray();
				dout.close();
			} catch (IOException e) {
				throw (new RecordStoreException());
			}

			// The store is opened only for this write and closed again, so it ends closed as it
			// began.
			if (recordStore == null) {
        		openStore();
        		// replace record in slot 1 with the serialized data.
        		recordStore.setRecord(1,ba,0,ba.length);
        		closeStore();
			} else {
        		recordStore.setRecord(1,ba,0,ba.length);
			}
    	} catch (RecordStoreException ex) {
        }
		
		settings = s;	
    }
    
    /**
     * The first call loads settings by opening and then closing the store; later calls return the
     * cached string without touching storage.
     */
    static String getSettings() {
    	if (!storeOpened) {
    		openStore();
    		closeStore();
    	}
		return settings;    	
    }
    
    
    /**
     * The separators must appear in the order @, /, *; for "3@40/u9*a2" this sets adImpression 3,
     * gameTime 40, uid "u9" and adId "a2".
     */
    final void parseSettings(String s) {
    	adImpression = Integer.parseInt(s.substring(0, s.indexOf('@')));
    	gameTime     = Integer.parseInt(s.substring(s.indexOf('@')+1, s.indexOf('/')));
    	uid          = s.substring(s.indexOf('/')+1, s.indexOf('*'));
    	adId         = s.substring(s.indexOf('*')+1, s.length());
    }
    
    /**
     * Builds the string parseSettings reads, and writeRecord also refreshes the cached settings.
     */
    final void saveSettings() {
    	configString = adImpression + "@" + gameTime + "/" + uid + "*" + adId;    	
    	writeRecord(configString);
    }
    
   
	
}

/*
for configString ---- 12@11/11*11    ---------  adImpression@gameTime/uidcode*adid
*/
