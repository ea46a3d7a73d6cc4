/*
 * Turns a request's mapped data or raw bytes into an AFS2900 message, posts it over HTTP and maps
 * the reply into a response hash map with a status in message/header/I13MSTA. processHashMap
 * splits the raw request into a 303-byte incoming DSP header, a 420-byte header and the AFS body,
 * and reformatWithAFSData builds a 312-byte outgoing header from the incoming one plus request
 * metadata. The same SLMBASEParser that may build the request later parses the reply, after the
 * reply's 312-byte header is swapped back for the two saved incoming headers. A send exception
 * sets status .DPC9992 and puts its text and two stack frames in HDRRE1 to HDRRE3, while a
 * missing, short or non-"00" reply sets .DPC9998.
 */
package com.braledex.afs.caller;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Sends an AFS2900 request with a rebuilt DSP header over HTTP and maps the
 * AFS reply back into the response hash map.
 */
public class AFS2900Service extends ServerEPJAVAAbstract 
{
	public AFS2900Service(){}

	@Override
	public void initialize() throws Exception {}

	@Override
	public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
		return processHashMap(cr);
	}

	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception 
	{
		HashMap<String,String> hm = cr.getMappedData();
		HashMap<String,String> prop = this.getProperties();

		String tc = "AFS2900";

		// Key of the parsed reply field whose value decides success; it is looked up only after a
		// reply has been parsed.
		String tcResp = prop.get("AFSRESPFLD");

		byte[] bdat = cr.getRawData();
		// the parser is also needed to read the reply when raw data was supplied
		SLMBASEParser parser = new SLMBASEParser 
				(
						getOperationsLoader().getBasePath(), 
						prop.get("APPCODE"), 
						false,
						"message",
						"header",
						"body",
						"subBody",
						null,
						null,
						null,
						null,
						null,
						null,
						"HDFILR",
						null,
						null, 
						null,
						null,
						null,
						"UTF-8",
						null
						);

		// With no raw bytes from the caller, the request is built from the mapped data, so the
		// split below works on the parser's output.
		if (bdat==null){
			bdat = parser.getRequest(hm,tc,cr.getServiceName(), true);
		}

		// 9 leading bytes plus the 303-byte incoming header copied at offset 9 give 312 bytes.
		byte[] realDspHdr=new byte[312];

		// The raw request must hold at least 303 + 420 = 723 bytes; a shorter array makes
		// System.arraycopy throw IndexOutOfBoundsException before anything is sent.
		byte [] wsDspHdr=new byte[303];
		System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);		

		Arrays.fill(realDspHdr, (byte)' ');



		byte [] mbaseHdr = new byte[420];
		System.arraycopy(bdat, wsDspHdr.length, mbaseHdr, 0, mbaseHdr.length);

		// afsPos is 723, so afsDat is everything after the two headers and is empty when bdat is
		// exactly 723 bytes long.
		int afsPos = mbaseHdr.length+wsDspHdr.length;
		byte[] afsDat = new byte[bdat.length-afsPos];

		System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);


		// the incoming DSP header is placed 9 bytes into the outgoing one
		System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

		// Sized from the 312-byte header; reformatWithAFSData returns the same array, so the
		// length still matches after the call.
		byte [] mqDat = new byte[realDspHdr.length+afsDat.length];

		realDspHdr=reformatWithAFSData(realDspHdr, afsDat, cr , hm); // fill the DSP header fields from the request
		System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
		System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
		// Logs the full outgoing message, header included, before the network call, so a failed
		// send is still recorded.
		enqueueCommsLog(cr, true,  "ASCII", mqDat);

		HTTPMessage resp = null;

		boolean isTimeout = false;
		String respDes[]=new String[3];
		HTTPClient hc = null;

		try
		{
			// Host falls back to localhost, but port and both timeouts have no default: a missing
			// or non-numeric property makes Integer.parseInt throw NumberFormatException inside
			// the try, and it ends as .DPC9992 like any send failure.
			hc = new HTTPClient(
					prop.getOrDefault("AFSMQIP", "localhost"),
					Integer.parseInt(prop.get("AFSMQPORT")),
					false, 
					Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), 
					Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
			hc.connect();
			HashMap<String, String> httpHeader = new HashMap<>();
			httpHeader.put("Content-Length", String.valueOf(mqDat.length));
			resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
		} 
		catch (Exception ex) 
		{
			resp = null;

			// Set for any exception, not just timeouts, including connect failures and bad
			// configuration.
			isTimeout = true;
			respDes[0]=ex.toString();
			StackTraceElement[] se=ex.getStackTrace();
			// Fills respDes[1] and respDes[2] with stack frames se[0] and se[1].
			for(int i=1,j=0;i<respDes.length;i++,j++)
				respDes[i]=se[j].toString();
		}
		finally
		{
			// hc stays null when the constructor itself threw, so close runs only for a created
			// client, on success or failure.
			if(hc != null)
			{
				hc.close();
				hc = null;
			}
		}

		HashMap<String,String> respHash = new HashMap<>();

		// Default status, kept only when the parsed status field equals "00" ignoring case.
		String msta = "/AA";

		if(resp!=null && resp.getData().length>=realDspHdr.length){
			byte[] respDat=resp.getData();
			// The reply starts with a header of the same 312 bytes that was sent. A reply shorter
			// than that is not read and ends as .DPC9998.
			afsDat=new byte[respDat.length-realDspHdr.length];
			System.arraycopy(respDat,realDspHdr.length, afsDat,0,afsDat.length);
			enqueueCommsLog(cr, false,  "ASCII", afsDat);

			// Rebuilds the incoming layout: the saved 303-byte header, the saved 420-byte header,
			// then the reply body, so the parser reads the reply at the same offsets as the
			// request.
			byte[] afsResp = new byte[wsDspHdr.length+mbaseHdr.length+afsDat.length];
			System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
			System.arraycopy(mbaseHdr, 0, afsResp, wsDspHdr.length, mbaseHdr.length);
			System.arraycopy(afsDat, 0, afsResp, (wsDspHdr.length+mbaseHdr.length), afsDat.length);
			// Bytes 89 to 91, inside the saved incoming DSP header, are set to /AA, the same text
			// as the default msta.
			afsResp[89]='/';
			afsResp[90]='A';
			afsResp[91]='A';

			// The parsed reply becomes respHash, so its keys are what the caller gets back.
			respHash = parser.getResponse(afsResp,false,tc,cr.getServiceName(),false,false, false).getHashMap();

			String respStatus=respHash.get(tcResp);

			// anything other than "00" is an error
			if(respStatus==null || !respStatus.equalsIgnoreCase("00"))
				msta = ".DPC9998";
		}
		else{

			// A null or short reply with no exception ends as .DPC9998, not .DPC9992.
			if(isTimeout)
				msta = ".DPC9992";
			else
				msta = ".DPC9998";

		}


		// respHash is still empty when no reply was parsed, so the caller's mapped request data is
		// echoed back with the status fields added; a parsed but empty result takes this path too.
		if(respHash.size()==0){
			respHash.putAll(cr.getMappedData());
		}
		respHash.put("message/header/I13MSTA", msta);
		// These three stay null unless the send threw.
		respHash.put("message/header/HDRRE1", respDes[0]);
		respHash.put("message/header/HDRRE2", respDes[1]);
		respHash.put("message/header/HDRRE3", respDes[2]);



		return new ServerEPJAVAResponse (respHash, false);
	}

	@Override
	public void shutdown() throws Exception {}



	/**
	 * Writes request metadata into fixed positions of the 312-byte outgoing header and returns
	 * that same array, changed in place. Each value becomes bytes in the platform default charset,
	 * is right-aligned in a fixed-width buffer pre-filled with '0' or ' ', and a value longer than
	 * its buffer keeps only its first bytes.
	 */
	public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat,
			ServerEPJAVARequest cr, HashMap<String, String> hm) 
	{


		SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
		SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
		// All three formats use the request time in the JVM default time zone; for example
		// 14:05:09.007 gives 140509 and 007.
		Date dt = new Date(cr.getRequestTime());


		byte[] bdateLog = new byte[8];
		byte[] btimeLog = new byte[6];
		byte[] btisLog = new byte[3];
		byte[] brmtIp = new byte[45];
		byte[] brmtPort = new byte[5];
		byte[] brefConn = new byte[12];
		byte[] brefReq = new byte[2];
		byte[] brefNod = new byte[2];
		byte[] btrcd = new byte[10];
		byte[] bwebService = new byte[30];
		byte[] btoTime = new byte[13];
		byte[] bhtSeq = new byte[9];
		byte[] bhtTlid = new byte[10];
		byte[] bhtBsdt = new byte[6];
		byte[] bservName = new byte[30];
		byte[] bAfsRespCodePos = new byte[3];

		// Each of these three values is read from message/body first and from message/body/abcsreq
		// when the first key is absent.
		String strhtSeq=hm.get("message/body/TLBSEQ_journalSeq")!=null?hm.get("message/body/TLBSEQ_journalSeq"):hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
		String strhtTlid=hm.get("message/body/TLBID_tellerID")!=null?hm.get("message/body/TLBID_tellerID"):hm.get("message/body/abcsreq/TLBID_tellerID");
		String strbsdt = hm.get("message/body/TLBTDT_transactionDate")!=null?hm.get("message/body/TLBTDT_transactionDate"):hm.get("message/body/abcsreq/TLBTDT_transactionDate");


		byte[] sdateLog = sdfD.format(dt).getBytes();
		byte[] stimeLog = sdfT.format(dt).getBytes();
		byte[] stisLog = sdfTm.format(dt).getBytes();
		byte[] srmtIp = cr.getRemoteIp().getBytes();
		byte[] srmtPort = cr.getRemotePort().getBytes();
		byte[] sRefConn=cr.getReference().getBytes();
		byte[] sRefReq=cr.getCount().getBytes();
		byte[] sRefNod=cr.getNode().getBytes();

		byte[] strcd=   "AF2900".getBytes();

		byte[] swebService= cr.getServiceName().getBytes();
		byte[] stoTime=	String.valueOf(cr.getTimeoutTime()).getBytes();
		// The one-byte defaults '0', ' ' and '0' are padded out below, so a missing value leaves
		// the field all zeros or all spaces.
		byte[] shtSeq=		strhtSeq!=null?strhtSeq.getBytes():(new byte[]{'0'});
		byte[] shtTlid=		strhtTlid!=null?strhtTlid.getBytes():(new byte[]{' '});
		byte[] shtBsdt=		strbsdt!=null?strbsdt.getBytes():	(new byte[]{'0'});
		byte[] sservName=	getInstanceName().getBytes();	
		byte[] safsRespCodePos=	"42".getBytes();



		Arrays.fill(bdateLog, (byte)'0');
		Arrays.fill(btimeLog, (byte)'0');
		Arrays.fill(btisLog, (byte)'0');
		Arrays.fill(brmtIp, (byte)' ');
		Arrays.fill(brmtPort, (byte)' ');
		Arrays.fill(brefConn, (byte)' ');
		Arrays.fill(brefReq, (byte)'0');
		Arrays.fill(brefNod, (byte)'0');

		Arrays.fill(btrcd, (byte)' ');
		Arrays.fill(bwebService, (byte)' ');
		Arrays.fill(btoTime, (byte)'0');
		Arrays.fill(bhtSeq, (byte)'0');
		Arrays.fill(bhtTlid, (byte)' ');
		Arrays.fill(bhtBsdt, (byte)'0');
		Arrays.fill(bservName, (byte)' ');
		Arrays.fill(bAfsRespCodePos, (byte)' ');


		// Copy length is the smaller of value and field length; for example an 8-byte transaction
		// date in the 6-byte bhtBsdt copies 6 bytes and drops the last two.
		int ldateLog = 	sdateLog.length>=bdateLog.length?bdateLog.length:sdateLog.length;
		int ltimeLog= 	stimeLog.length>=btimeLog.length?btimeLog.length:stimeLog.length;
		int ltisLog 	=	stisLog.length>=btisLog.length?btisLog.length:stisLog.length;
		int lrmtIp 	=	srmtIp.length>=brmtIp.length?brmtIp.length:srmtIp.length;
		int lrmtPort =	srmtPort.length>=brmtPort.length?brmtPort.length:srmtPort.length;
		int lrefConn =	sRefConn.length>=brefConn.length?brefConn.length:sRefConn.length;
		int lrefReq 	=	sRefReq.length>=brefReq.length?brefReq.length:sRefReq.length;
		int lrefNod 	=	sRefNod.length>=brefNod.length?brefNod.length:sRefNod.length;
		int ltrcd 	= strcd.length>=btrcd.length?btrcd.length:strcd.length;
		int lwebService= swebService.length>=bwebService.length?bwebService.length:swebService.length;
		int ltoTime	 = stoTime.length>=btoTime.length?btoTime.length:stoTime.length;
		int lhtSeq	 =	shtSeq.length>=bhtSeq.length?bhtSeq.length:shtSeq.length;
		int lhtTlid	=	shtTlid.length>=bhtTlid.length?bhtTlid.length:shtTlid.length;
		int lhtBsdt	=	shtBsdt.length>=bhtBsdt.length?bhtBsdt.length:shtBsdt.length;
		int lservName	=	sservName.length>=bservName.length?bservName.length:sservName.length;
		int lafsRespCodePos=	safsRespCodePos.length>=bAfsRespCodePos.length?bAfsRespCodePos.length:safsRespCodePos.length;



		// Left padding is field length minus value length, floored at 0; for example port "8080"
		// in 5 bytes gives 1 and " 8080", and journal sequence "123" in 9 bytes gives "000000123".
		int ddateLog=(bdateLog.length-sdateLog.length);
		ddateLog=ddateLog>=0?ddateLog:0;
		int dtimeLog=(btimeLog.length-stimeLog.length);
		dtimeLog=dtimeLog>=0?dtimeLog:0;
		int dtisLog=(btisLog.length-stisLog.length);
		dtisLog=dtisLog>=0?dtisLog:0;
		int drmtIp=(brmtIp.length-srmtIp.length);
		drmtIp=drmtIp>=0?drmtIp:0;
		int drmtPort=(brmtPort.length-srmtPort.length);
		drmtPort=drmtPort>=0?drmtPort:0;
		int drefConn=(brefConn.length-sRefConn.length);
		drefConn=drefConn>=0?drefConn:0;
		int drefReq=(brefReq.length-sRefReq.length);
		drefReq=drefReq>=0?drefReq:0;
		int drefNod=(brefNod.length-sRefNod.length);
		drefNod=drefNod>=0?drefNod:0;
		int dtrcd=(btrcd.length-strcd.length);
		dtrcd=dtrcd>=0?dtrcd:0;
		int dwebService=(bwebService.length-swebService.length);
		dwebService=dwebService>=0?dwebService:0;
		int dtoTime=(btoTime.length-stoTime.length);
		dtoTime=dtoTime>=0?dtoTime:0;
		int dhtSeq=(bhtSeq.length-shtSeq.length);
		dhtSeq=dhtSeq>=0?dhtSeq:0;
		int dhtTlid=(bhtTlid.length-shtTlid.length);
		dhtTlid=dhtTlid>=0?dhtTlid:0;
		int dhtBsdt=(bhtBsdt.length-shtBsdt.length);
		dhtBsdt=dhtBsdt>=0?dhtBsdt:0;
		int dservName=(bservName.length-sservName.length);
		dservName=dservName>=0?dservName:0;
		int dafsRespCodePos=(bAfsRespCodePos.length-safsRespCodePos.length);
		dafsRespCodePos=dafsRespCodePos>=0?dafsRespCodePos:0;


		System.arraycopy(sdateLog, 0, bdateLog, ddateLog, ldateLog);
		System.arraycopy(stimeLog, 0, btimeLog, dtimeLog, ltimeLog);
		System.arraycopy(stisLog, 0,  btisLog, dtisLog, ltisLog);
		System.arraycopy(srmtIp, 0,   brmtIp, drmtIp,  lrmtIp);
		System.arraycopy(srmtPort, 0,  brmtPort, drmtPort, lrmtPort);
		System.arraycopy(sRefConn, 0,  brefConn, drefConn, lrefConn);
		System.arraycopy(sRefReq, 0, brefReq, drefReq, lrefReq);
		System.arraycopy(sRefNod, 0,  brefNod, drefNod, lrefNod);

		System.arraycopy(strcd, 0,  btrcd, dtrcd, ltrcd);

		System.arraycopy(swebService, 0,  bwebService, dwebService, lwebService);
		System.arraycopy(stoTime, 0,  btoTime, dtoTime, ltoTime);
		System.arraycopy(shtSeq, 0,  bhtSeq, dhtSeq, lhtSeq);
		System.arraycopy(shtTlid, 0,  bhtTlid, dhtTlid, lhtTlid);
		System.arraycopy(shtBsdt, 0,  bhtBsdt, dhtBsdt, lhtBsdt);


		System.arraycopy(sservName, 0,  bservName, dservName, lservName);
		System.arraycopy(safsRespCodePos, 0,  bAfsRespCodePos, dafsRespCodePos, lafsRespCodePos);


		// These writes overwrite the incoming header copied at offset 9; bytes 55-61, 72-91,
		// 151-180 and 309-311 are not written here and keep incoming header bytes 46-52, 63-82,
		// 142-171 and 300-302.
		System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
		System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
		System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
		System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
		System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
		System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
		System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
		System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);

		// the transaction code is split over two places in the header
		System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
		// AF2900 right-aligned in 10 spaces is four spaces then AF2900, so bytes 50-54 get four
		// spaces and A, and bytes 304-308 get F2900.
		System.arraycopy(btrcd, 5, realDspHdr, 304, 5);

		System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
		System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
		System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
		System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
		System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
		System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
		
		// "42" right-aligned in 3 spaces puts " 42" at bytes 206-208.
		System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);


		// Constant filler: 18 '0' bytes at 286, and spaces written as 10 bytes at 62, 24 at 209
		// and the last 6 at 280, blanking those ranges of the incoming header.
		byte[] amt=new byte[18];	
		byte[] desc=new byte[40];
		Arrays.fill(amt, (byte)'0');
		Arrays.fill(desc, (byte)' ');
		System.arraycopy(amt, 0, realDspHdr, 286, 18);
		System.arraycopy(desc, 0, realDspHdr, 62, 10);
		System.arraycopy(desc, 10, realDspHdr, 209, 24);
		System.arraycopy(desc, 34, realDspHdr, 280, 6);



		// The same array that was passed in, now holding all the fields above.
		return realDspHdr;
	}

}
