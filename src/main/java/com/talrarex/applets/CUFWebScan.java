/*
 * Scans pages from a TWAIN scanner through Morena, builds an A4 PDF in memory with iText, uploads
 * it to a servlet, and reports the outcome to functions on the hosting page. Page script calls
 * process() or findScanners(); each sets the action code and the volatile request flag. A
 * background thread started in init() polls that flag and clicks the button, so actionPerformed
 * runs either the scan-and-upload branch or the scanner-listing branch. The configuration fields
 * are reloaded from the page on every scan. Both request methods depend on init() having started
 * the polling thread.
 */
package com.talrarex.applets;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Both human clicks and script requests arrive in actionPerformed, so the button's enabled state
 * doubles as the busy marker for a running scan.
 */
public class CUFWebScan extends JApplet implements ActionListener{

	private static final long serialVersionUID = 1L;
	private JButton button;	
	/**
	 * These fields are overwritten from the page's CUF_getWebScanConfig object at the start of
	 * every scan. After that, sDocClassName, sDescription and sHmMapping hold URL-encoded values.
	 */
	private String sDSNames;
	private String sURL;
	private String sDocClassName;
	private String sProcessId;
	private String sActivityId;
	private String sFileName;
	private String sDescription;
	private String sHmMapping;
	private boolean bNewVersion;
	private String sUploader;
	private boolean bEnableDuplex;
	private boolean bColor;
	private int iResolution;
	private boolean bOpenMenu;
	private String sJsFunction;
	/**
	 * Volatile because page script sets it on one thread and the polling thread reads and clears
	 * it on another.
	 */
	private volatile boolean bScriptCall;
	private volatile boolean bDestroyed = false;
	private boolean scannersRetrived = false;
	/**
	 * 0 selects the scan-and-upload branch of actionPerformed and 1 the scanner listing. It is
	 * written before the volatile flag is raised, so the polling thread sees it once it sees the
	 * flag.
	 */
	private int action = 0;
	
	/**
	 * Filled by getScanners() and set back to null by findScanners() before each listing request.
	 */
	private List<String> scanners;
	
	

	public CUFWebScan() throws HeadlessException {
		
	}
		
	/**
	 * Every log line goes to the page's CUF_appletLog function through JSObject, so logging itself
	 * needs a live page.
	 */
	private void log(String o){
		JSObject window = JSObject.getWindow(this); 
		window.call("CUF_appletLog",o);
	}
	
	@Override
	public void init(){		
		try{
            // Picks Nimbus when it is installed; otherwise, or on any failure, the default look
            // and feel stays.
            for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                String name = info.getName();
                String myLaF = "Nimbus";
                if (name != null && myLaF.equals(name)) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
            
        }catch(Throwable t){
        	log(t.getMessage());
        }
        
        
		bScriptCall = false;
		button = new JButton("Skanuj");
		button.setToolTipText("Skanuj dokument");
		button.addActionListener(this);
		setFocusable(true); 			
		add(button);
		
		// The methods that JavaScript calls only set a flag. This loop, until destroy(), picks the
		// flag up within about 100 ms and clicks the button, so all scan and listing work runs
		// through actionPerformed.
		Thread javascriptListener = new Thread(){
			public void run() {
				while(!bDestroyed){
					if(bScriptCall){
						// The flag is cleared before the work starts, so a request arriving during
						// a scan is kept and handled on a later pass.
						bScriptCall = false;
						processInternal();
					}
					try{
						sleep(100);
					}catch(Throwable t){
						log(t.getMessage());
					}
				}
			}
		};
				
		javascriptListener.start();
	}
	
	@Override
	public void start() 
	{
	}
	
	@Override
	public void stop() {
		
	}
	
	@Override
	public void destroy() {
		bDestroyed = true;
	}
		
	
	/**
	 * Called from page script; it only records a scan request for the polling thread.
	 */
	public void process(){		
		action = 0;
		bScriptCall = true;
	}
	
	private void processInternal(){
		// doClick calls the action listeners on the calling thread, which here is the polling
		// thread.
		this.button.doClick();			
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		log("version 1.6");
		JSObject window = JSObject.getWindow(this);
		if(action == 0){
			
			log("rozpoczynam skanowanie2");
			Document document = null;	
			ByteArrayOutputStream baos = null;
			ByteArrayOutputStream pdfBaos = null;
			byte [] bytes = null; 
			boolean bExecuted = false;
			boolean bScannedOk = false;
			String orgFileName = "";
			String servletUrl = "";		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			Date dDate = new Date();		
			String status = "ok";
			String answerMsg = "";
			String fileId = "";
			
			JSObject config = null;	
			TwainSource source = null;
			try{
				// A disabled button means a scan is already running. Returning before bExecuted is
				// set keeps the finally block from re-enabling the button or reporting twice.
				if(!button.isEnabled())return;
				bExecuted = true;
				button.setEnabled(false);				
				config = (JSObject)window.call("CUF_getWebScanConfig");
							
				log("pobralem konfigutracje");
				sDSNames = (String)config.getMember("sDSNames");
				sURL = (String)config.getMember("sURL");
				sDocClassName = (String)config.getMember("sDocClassName");
				sProcessId = (String)config.getMember("sProcessId");
				sActivityId = (String)config.getMember("sActivityId");			
				sFileName = (String)config.getMember("sFileName");
				sDescription = (String)config.getMember("sDescription");
				sHmMapping = (String)config.getMember("sHmMapping");
				// These casts unbox page values. A missing member or a wrong type throws, and the
				// outer catch turns that into an error status.
				bNewVersion = (Boolean)config.getMember("bNewVersion");
				sUploader = (String)config.getMember("sUploader");
				bEnableDuplex = (Boolean)config.getMember("bEnableDuplex");
				bColor = (Boolean)config.getMember("bColor");
				iResolution = (Integer)config.getMember("iResolution");		
				bOpenMenu = (Boolean)config.getMember("bOpenMenu");
				sJsFunction = (String)config.getMember("sJsFunction");
							
				// Encoded once here so they can be placed directly into the servlet query string
				// further down.
				sDocClassName = URLEncoder.encode(sDocClassName, "UTF-8");
				sDescription = URLEncoder.encode(sDescription, "UTF-8");
				sHmMapping = URLEncoder.encode(sHmMapping, "UTF-8");
											
				// An empty name list ends with a warning. The finally block still reports it,
				// because bExecuted is already true.
				if(sDSNames == null || sDSNames.compareTo("") == 0){		
					status = "warning";
					answerMsg = "Nie podano akceptowanych nazw skanerów.";
					return;
				}
										
				log("rozpoczynam wyszukiwanie skanerow, sdsnames="+sDSNames);
				
				// Lowercased here and compared with lowercased source names, so the match ignores
				// case.
				source = findTwainSource(sDSNames.toLowerCase());
				
					
				log("wyszukiwanie zakonczone ");
				if(source == null){
					log("nie znaleziono skanera");
					status = "warning";
					answerMsg = "Nie znaleziono akceptowanego skanera.";
					return;
				}
				
					
				log("skaner zostal znaleziony");
					 		
					/* ustawianie parametrow skanowania */
				
				log("nazwa wybranego skanera to: " + source.toString());
				
				// Clamps the page-supplied value into 50..800; for example 30 becomes 50 and 1200
				// becomes 800.
				if (iResolution < 50) {
					iResolution = 50;
				} else if (iResolution > 800) {
					iResolution = 800;
				}
		 		
				source.setVisible(bOpenMenu);
				source.setResolution(iResolution);
				source.setDuplexEnabled(bEnableDuplex);
				if (bColor) {
					source.setColorMode();
				}else{
					source.setGrayScaleMode();
				}
				
				// Zero margins let each scaled page image cover the whole A4 page.
				document = new Document(PageSize.A4, 0, 0, 0, 0);
				pdfBaos = new ByteArrayOutputStream();
				PdfWriter.getInstance(document, pdfBaos);
				document.open();
				
				/* rozpoczecie skanowania i konwersji do PDFa */
				try {
					MorenaImage morenaImage;
					// Each pass acquires one image from the source, and the loop runs until the
					// source reports no more, as with feeder or duplex scanning.
					do {	
						morenaImage = new MorenaImage(source);
						Image image = Toolkit.getDefaultToolkit().createImage(morenaImage);
						// Drawing into an RGB buffer gives the JPEG encoder a three-channel image
						// with no alpha.
						BufferedImage bimg = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
						bimg.createGraphics().drawImage(image, 0, 0, null);                    
                        baos = new ByteArrayOutputStream();                                           
                        
                        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);    
                        JPEGEncodeParam jpegEncodeParam = encoder.getDefaultJPEGEncodeParam(bimg);    
                        jpegEncodeParam.setQuality(0.7f, false);  
                        encoder.setJPEGEncodeParam(jpegEncodeParam);    
                        encoder.encode(bimg);		
                      
                        
                        com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(baos.toByteArray());
						
						// Keeps the aspect ratio. For example, a 2480x3508 pixel A4 scan at 300
						// dpi is scaled by about 0.24 to fit 595x842 points.
						img.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
						document.add(img);
						// Set after each added page; any exception resets it, so a partly scanned
						// document is reported as an error and never uploaded.
						bScannedOk = true;
					} while(source.hasMoreImages());
				} catch(Exception ex) {				
					log(ex.getMessage());
					bScannedOk = false;
				} finally {
					try{
						// Closing the document writes the finished PDF into pdfBaos, which must
						// happen before its bytes are read below.
						if(document != null && document.isOpen()){
							document.close();
						}						
					}catch(Exception ex){
						 log(ex.getMessage());
					}
					try{
						if (baos != null) {
                            baos.close();
                        }
					}catch(Exception ex){
						log(ex.getMessage());
					}					
				}	
				
				if(!bScannedOk){
					status = "error";
					answerMsg = "Wystąpił błąd podczas skanowania dokumentu.";
					return;
				}	 		 
				
				bytes = pdfBaos.toByteArray();	
						
					/* wyslanie dokumentu na serwer */
							
				    if(sFileName == null || sFileName.compareTo("") == 0)
				    {
					  // With no name supplied, the file name comes from the scan time in the
					  // yyyy-MM-dd HH-mm-ss pattern.
					  orgFileName = "Document - " + sdf.format(dDate) + ".pdf";
				    }
				    else
				    {
					  orgFileName = sFileName + ".pdf";
				    }
					String sOrgFileName = URLEncoder.encode(orgFileName,"UTF-8");
					servletUrl = sURL + "/CUF.StoreDocumentBytes.customServlet?processId=" + sProcessId +
					                                                         "&activityId=" + sActivityId +
																			 "&docClassName=" + sDocClassName +
																			 "&fileName=" + sOrgFileName +
																			 "&description=" + sDescription +
																			 "&newVersion=" + String.valueOf(bNewVersion) +
																			 "&uploader=" + sUploader +
																			 "&hmMapping=" + sHmMapping;
					
					// Turns any remaining literal spaces, from values that were not URL-encoded,
					// into %20.
					servletUrl = servletUrl.replaceAll(" ","%20");
					
					// The upload runs only when the servlet address has the same protocol, host
					// and port as the applet's code base.
					if(!isCodeBaseUrl(servletUrl)){
						log("adres serwera spoza codebase apletu: " + servletUrl);
						status = "error";
						answerMsg = "Wystąpił błąd podczas dodawania dokumentu do archiwum do klasy dokumentów o nazwie " + sDocClassName + ".";
						return;
					}
					
					fileId = uploadOnServer(servletUrl,bytes);
					
					// uploadOnServer returns the first line of the server reply. A reply of "-1",
					// or no reply at all, means the archive rejected the document.
					if(fileId.compareTo("-1") == 0){
						status = "error";
						answerMsg = "Wystąpił błąd podczas dodawania dokumentu do archiwum do klasy dokumentów o nazwie " + sDocClassName + ".";
					}else{
						status = "ok";
						answerMsg = "Zeskanowano dokument i dodano do archiwum do klasy dokumentów o nazwie " + sDocClassName + ".";
					}
										
			}catch(Throwable t){
				log(t.getMessage());
				status = "error";
				answerMsg = "Wystąpił błąd podczas skanowania dokumentu.";			
			}finally{
				// Runs for every started scan, including the early returns: it re-enables the
				// button, releases Morena, and sends status, message and file id to
				// CUF_webScanResults.
				if(bExecuted){
					button.setEnabled(true);
					try{
						Morena.close();
					}catch(MorenaException morenaException){
						log(morenaException.getMessage());
					}
					try{
						window.call("CUF_webScanResults",status,answerMsg,fileId,sJsFunction);
					}catch(JSException jsException){
						log(jsException.getMessage());
					}
				}				
			}		
		}else if(action == 1){
			try {
				// Refills the scanners field, which the loop below joins with ";". For example,
				// two sources A and B become "A;B;" and then "A;B".
				getScanners();			
			
				String sScanners = "";
				for(String name : scanners){
					sScanners = sScanners + name + ";";
				}	
				
				// strip the trailing separator
				if(sScanners.length() > 0){
					sScanners = sScanners.substring(0,sScanners.length()-1);
				}
				
				log("sScanners: "+ sScanners);
				
				// Sends the joined names to the page even when the string is empty.
				window.call("CUF_showAvailableScanners",sScanners);
			
			} catch (Exception e1) {
				log("blad podczas pobierania skanerow" + e1.getMessage());
			}	
		}
		
	}	
	
	/**
	 * Called from page script. It clears the previous list and records a listing request for the
	 * polling thread.
	 */
	public void findScanners(){
		action = 1;		
		scanners = null;				
		bScriptCall = true;		
	}
	
	/**
	 * Lists TWAIN sources inside a privileged block and returns the field it filled. If listing
	 * fails, the field keeps its prior value, which is null after findScanners(); the loop in
	 * actionPerformed then throws and its catch logs it.
	 */
	public List<String> getScanners(){	
		log("version 1.4");
		log("rozpoczynam pobieranie skanerów");
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<TwainSource>() 
			     {
			         public TwainSource run() throws Exception 
			         {
			        	 	TwainSource src = null;
							try{
								log("tworze list skanerow");
							
								TwainSource [] sources = TwainManager.listSources();
								 
							
								// A fresh list on each call, so names from an earlier listing do
								// not carry over.
								scanners = new ArrayList<String>();
						 		if(sources != null){
						 			log("Sources count: "+sources.length);
						 				 			
						 			for(TwainSource twainSource : sources ){
						 				// Null entries are logged and skipped rather than added to
						 				// the list.
						 				if(twainSource == null){
						 					log("Source is null");
						 					continue;
						 				}
						 				String sourceName = twainSource.toString();	 				
						 				log("Source name: "+sourceName);
						 				scanners.add(sourceName);
						 				
						 			}
							 	}
							}catch(Throwable t){
								log("blad podczas tworzenie listy skanerów" + t.getMessage());
								throw new Exception();
							}
							return src;
			         }
			     }
			);
		} catch (Exception e) {
			log(e.getMessage());
		}			
		return scanners;
	}
	
	
	
	/**
	 * Returns the first source, in TwainManager's order, whose lowercased name equals one of the
	 * ";"-separated entries of sDSNames, or null if none does. Entries are compared as whole
	 * strings.
	 */
	private TwainSource findTwainSource(String sDSNames) throws Exception{
		
		TwainSource source = AccessController.doPrivileged(new PrivilegedExceptionAction<TwainSource>() 
	     {
	         public TwainSource run() throws Exception 
	         {
	        	 	TwainSource src = null;
					List<String> acceptedScanners = null;
					try{
						log("tworze list skanerow");
						acceptedScanners = Arrays.asList(sDSNames.split(";"));
					
						TwainSource [] sources = TwainManager.listSources();
						
			 		
			 		if(sources != null){
			 			log("Sources count: "+sources.length);
			 			
						 			
			 			for(TwainSource twainSource : sources ){
			 				if(twainSource != null){
				 				String sourceName = twainSource.toString();	 				
				 				log("Source name: "+sourceName);
				 				if(acceptedScanners.contains(sourceName.toLowerCase())){
						 			src = twainSource;	
						 			break;
						 		}
				 				
			 				}
			 			}
						 			
			 		}
			 		
					}catch(Throwable t){
						log("blad podczas tworzenie listy skanerów" + t.getMessage());
						// A plain Exception is thrown here. doPrivileged wraps it, and it reaches
						// the Throwable catch in actionPerformed, which reports an error.
						throw new Exception();
					}
			return src;
	         }
	     });
		return source;
		
	}
	
	
	private boolean isCodeBaseUrl(String address){
		try{
			URL target = new URI(address).toURL();
			URL base = getCodeBase();
			if(base == null || target.getHost() == null || base.getHost() == null){
				return false;
			}
			int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
			int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
			return target.getProtocol().equalsIgnoreCase(base.getProtocol())
					&& target.getHost().equalsIgnoreCase(base.getHost())
					&& targetPort == basePort;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Sends the PDF bytes as the raw request body and returns the first reply line, or "-1" when
	 * the reply is empty. Connection and I/O errors propagate to the caller.
	 */
	private static String uploadOnServer(final String servletUrl, final byte [] bytes) throws Exception {	
		String response = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() 
		     {	         
				public String run() throws Exception 
		         {		        	 
		        	String ans = "-1";
					
					OutputStream outputStream = null;				
					BufferedReader in = null;
					
					try {
					
						URI uri = new URI(servletUrl);
						URL url = uri.toURL();
						URLConnection con = url.openConnection();	   	
				    	
				    	con.setDoInput(true);
				        // Enabling output makes an HTTP connection send the body as a POST.
				        con.setDoOutput(true);
				        con.setUseCaches(false);
				        con.setDefaultUseCaches(false);
				        con.setRequestProperty("Content-Type", "application/octet-stream");
				        con.setRequestProperty("Accept-Charset", "UTF-8");
				        
				        con.connect();
				        outputStream = con.getOutputStream();
				        
				    	outputStream.write(bytes);
				    	outputStream.flush();
				    	    	
				        in = new BufferedReader( new InputStreamReader( con.getInputStream() ) ); 
				        
				        // Only the first line is read; the servlet is expected to answer with the
				        // stored file id there.
				        ans = in.readLine();
				        if(ans == null){
				        	ans = "-1";
				        }				        
						
					} catch (Exception e) {
						throw e;
					}finally{
						if(outputStream != null){
							outputStream.close();
						}
						if(in != null){
							in.close();
						}
					}    	
					
					return ans;
		         }
		     });	
		return response;
	}
		
}
