/*
 * Relays one service request to a downstream system over HTTP and maps the reply back into a field
 * map. execute hands straight to processHashMap. That method takes the request's raw bytes, or has
 * SLMBASEParser build them from the mapped data, and splits them into a 303-byte header, a
 * 381-byte header and a payload. It sends a rebuilt 312-byte header plus the payload, where
 * reformatWithAFSData writes request time, caller address, references and teller values into that
 * header at fixed offsets. The reply payload is put back behind the two original headers and
 * parsed, and a status code plus up to three error lines go into the returned map.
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
 * The class keeps no fields of its own; each call builds its own parser and HTTP client.
 */
public class AFS1700Service extends ServerEPJAVAAbstract
{

    /**
     * Nothing to prepare, since processHashMap creates everything it needs per call.
     */
    public void initialize() throws Exception
    {

    }

    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception
    {
        return processHashMap(cr);
    }

    /**
     * Precondition: the request bytes must be at least 684 bytes (303 + 381), or the array copies
     * below throw before anything is sent.
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception
    {
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = this.getProperties();
        String tc = "AFS1700";
        // Names the response map key whose value must be "00" for the call to count as successful.
        String tcResp = prop.get("AFSRESPFLD");
        byte[] bdat = cr.getRawData();
        // The parser reads the reply back. When no raw bytes were supplied, it also turns the
        // mapped data into the request bytes.
        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
        // Raw bytes take priority; the mapped data builds the request only when none were
        // supplied.
        if(bdat == null){
        bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        //Construct real display header.
        byte[] realDspHdr = new byte[312];

        // The first 303 bytes are shifted into realDspHdr at offset 9, and are later restored
        // ahead of the reply.
        byte[] wsDspHdr = new byte[303];
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);

        // Fill all bytes with spaces.
        Arrays.fill(realDspHdr, (byte)0x20);

        // The next 381 bytes are not sent, but are put back in front of the reply so the parser
        // sees the layout it produced.
        byte[] ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        // The payload starts at byte 684, so a 1000-byte request gives a 316-byte afsDat.
        int afsPos = ebsHdr.length + wsDspHdr.length;

        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        // Bytes 0 to 8 stay spaces here until the remote IP field, written at offset 0 by
        // reformatWithAFSData, covers them.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // This size stays correct because reformatWithAFSData writes into the same 312-byte array
        // and returns it.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];

        // Fill fields in display header with request metadata.
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        // The outgoing message is the 312-byte header followed by the payload, with the 381-byte
        // header left out.
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

	// Logs exactly the bytes about to be sent, before the connection is opened.
	enqueueCommsLog(cr, true, "ASCII", mqDat);
        // Make MQ Request.

        HTTPMessage resp = null;
        // Set for any exception while connecting, sending or reading. Because the port and timeout
        // properties are parsed inside the try, a missing or non-numeric value also lands here.
        boolean isTimeout = false;
        // Slot 0 gets the exception text and slots 1 and 2 get stack frames. All three stay null
        // after a successful call, so the E13RPDS fields are then put as null.
        String[] respDes = new String[3];
        HTTPClient hc = null;
        try{

            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));

            // Content-Length above matches the full message, 312 bytes plus the payload length.
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        }
        catch(Exception ex){
            resp = null;
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            
            // i walks respDes from slot 1 while j walks the stack trace from frame 0, so frames 0
            // and 1 are kept.
            for(int i = 1, j=0; i < respDes.length; i++, j++)
            respDes[i] = se[j].toString();
        }
        finally{
         // The client is closed whether or not the call succeeded.
         if(hc!=null){
             hc.close();
             hc = null;
         }
        }

        HashMap<String, String> respHash = new HashMap<>();
        // Success status, kept only when a reply is parsed and its status field is "00".
        String msta = "/AA";

        // A reply shorter than the 312-byte header is handled as if no reply came back.
        if (resp != null && resp.getData().length >= realDspHdr.length)
        {
            byte[] respDat = resp.getData();
            // Drops the echoed 312-byte header; for example, a 500-byte reply leaves 188 payload
            // bytes.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
  
  	    // Logs only the reply payload, without the header.
  	    enqueueCommsLog(cr, false, "ASCII", afsDat);

            // Rebuilds the layout the parser expects: the original 303-byte header, the original
            // 381-byte header, then the reply payload.
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);

            // Bytes 89 to 91 are set to the ASCII codes of "/AA", the same text as the default
            // status, before parsing.
            afsResp[89] = 0x2F;
            afsResp[90] = 0x41;
            afsResp[91] = 0x41;

            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();

            String respStatus = respHash.get(tcResp);
          

            // A missing status field, or any value other than "00" (case ignored), marks the reply
            // as failed.
            if (respStatus == null || !(respStatus.equalsIgnoreCase("00")))
            {
                msta = ".DPC9998";
            
            }
        }
        else
        {
            // A failed call gives .DPC9992. A null or short response without an exception gives .DPC9998.
            if (isTimeout)
            {
                msta = ".DPC9992";
                
            }
            else
            {
                msta = ".DPC9998";
            }
                }

        // When no reply was parsed, the request's own mapped data is returned, with the status
        // fields set on top.
        if (respHash.size() == 0)
            respHash.putAll(cr.getMappedData());
        // These four keys are always written and override any parsed values.
        respHash.put("message/header/I13MSTA", msta);
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);
		

        return new ServerEPJAVAResponse(respHash, false);
    }

    public void shutdown() throws Exception
    {

    }

    /**
     * Writes request metadata into the 312-byte header at fixed offsets and returns the same
     * array; afsDat is not read. Each value is right-aligned in its field and padded on the left
     * with '0' or ' '. A value longer than its field keeps its leading bytes.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm)
    {
        // Fill array slots with appropriate data.  Request data...->  realDspHdr array.
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        // All three formats use the JVM default time zone and read the same instant, so date, time
        // and milliseconds agree.
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        Date dt = new Date(cr.getRequestTime());
        // These are the fields that are to be populated with data.  They are populated with defaults 0x30 (='0') or 0x20 (=' ').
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
        
        // Each teller value is looked up under message/body first, and under message/body/abcsreq
        // when absent there.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq")!=null?hm.get("message/body/TLBSEQ_journalSeq"):hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID")!=null?hm.get("message/body/TLBID_tellerID"):hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate")!=null?hm.get("message/body/TLBTDT_transactionDate"):hm.get("message/body/abcsreq/TLBTDT_transactionDate");

        // These are the data that we are writing to the fields above.
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        // getBytes uses the platform default charset, so field widths count encoded bytes, not
        // characters.
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1700".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // A missing value becomes a single pad character, so after copying the field is all pad.
        byte[] shtSeq = strhtSeq!=null?strhtSeq.getBytes():new byte[]{0x30};
        byte[] shtTlid = strhtTlid!=null?strhtTlid.getBytes():new byte[]{0x20};
        byte[] shtBsdt = strbsdt!=null?strbsdt.getBytes():new byte[]{0x30};
        byte[] sservName = getInstanceName().getBytes();
        byte[] safsRespCodePos = "98".getBytes();


        // Fill all the fields with their default pad character, 0x30 (='0') or 0x20 (=' ').  This will left pad the fields.
        Arrays.fill(bdateLog, (byte)0x30);
        Arrays.fill(btimeLog, (byte)0x30);
        Arrays.fill(btisLog, (byte)0x30);
        Arrays.fill(brmtIp, (byte)0x20);
        Arrays.fill(brmtPort, (byte)0x20);
        Arrays.fill(brefConn, (byte)0x20);
        Arrays.fill(brefReq, (byte)0x30);
        Arrays.fill(brefNod, (byte)0x30);
        Arrays.fill(btrcd, (byte)0x20);
        Arrays.fill(bwebService, (byte)0x20);
        Arrays.fill(btoTime, (byte)0x30);
        Arrays.fill(bhtSeq, (byte)0x30);
        Arrays.fill(bhtTlid, (byte)0x20);
        Arrays.fill(bhtBsdt, (byte)0x30);
        Arrays.fill(bservName, (byte)0x20);
        Arrays.fill(bAfsRespCodePos, (byte)0x20);
        
        // These give the length of the data to copy into the fields.  The data to be put into e.g. bdateLog is in sdateLog.
        // If the data is longer than the field, then the field size is used.
        int ldateLog = sdateLog.length >= bdateLog.length ? bdateLog.length : sdateLog.length;
        int ltimeLog = stimeLog.length >= btimeLog.length ? btimeLog.length : stimeLog.length;
        int ltisLog = stisLog.length >= btisLog.length ? btisLog.length : stisLog.length;
        int lrmtIp = srmtIp.length >= brmtIp.length ? brmtIp.length : srmtIp.length;
        int lrmtPort = srmtPort.length >= brmtPort.length ? brmtPort.length : srmtPort.length;
        int lrefConn = sRefConn.length >= brefConn.length ? brefConn.length : sRefConn.length;
        int lrefReq = sRefReq.length >= brefReq.length ? brefReq.length : sRefReq.length;
        int lrefNod = sRefNod.length >= brefNod.length ? brefNod.length : sRefNod.length;
        int ltrcd = strcd.length >= btrcd.length ? btrcd.length : strcd.length;
        int lwebService = swebService.length >= bwebService.length ? bwebService.length : swebService.length;
        int ltoTime = stoTime.length >= btoTime.length ? btoTime.length : stoTime.length;
        int lhtSeq = shtSeq.length >= bhtSeq.length ? bhtSeq.length : shtSeq.length;
        int lhtTlid = shtTlid.length >= bhtTlid.length ? bhtTlid.length : shtTlid.length;
        int lhtBsdt = shtBsdt.length >= bhtBsdt.length ? bhtBsdt.length : shtBsdt.length;
        int lservName = sservName.length >= bservName.length ? bservName.length : sservName.length;
        int lafsRespCodePos = safsRespCodePos.length >= bAfsRespCodePos.length ? bAfsRespCodePos.length : safsRespCodePos.length;
  
        // These are the displacements within the fields at which to write the data.
        int ddateLog = (ddateLog = bdateLog.length - sdateLog.length) >= 0 ? ddateLog : 0;
        int dtimeLog = (dtimeLog = btimeLog.length - stimeLog.length) >= 0 ? dtimeLog : 0;
        int dtisLog = (dtisLog = btisLog.length - stisLog.length) >= 0 ? dtisLog : 0;
        int drmtIp = (drmtIp = brmtIp.length - srmtIp.length) >= 0 ? drmtIp : 0;
        int drmtPort = (drmtPort = brmtPort.length - srmtPort.length) >= 0 ? drmtPort : 0;
        int drefConn = (drefConn = brefConn.length - sRefConn.length) >= 0 ? drefConn : 0;
        int drefReq = (drefReq = brefReq.length - sRefReq.length) >= 0 ? drefReq : 0;
        int drefNod = (drefNod = brefNod.length - sRefNod.length) >= 0 ? drefNod : 0;
        int dtrcd = (dtrcd = btrcd.length - strcd.length) >= 0 ? dtrcd : 0;
        int dwebService = (dwebService = bwebService.length - swebService.length) >= 0 ? dwebService : 0;
        // A 13-digit timeout value fills its field exactly; shorter values get leading '0' bytes.
        int dtoTime = (dtoTime = btoTime.length - stoTime.length) >= 0 ? dtoTime : 0;
        int dhtSeq = (dhtSeq = bhtSeq.length - shtSeq.length) >= 0 ? dhtSeq : 0;
        int dhtTlid = (dhtTlid = bhtTlid.length - shtTlid.length) >= 0 ? dhtTlid : 0;
        int dhtBsdt = (dhtBsdt = bhtBsdt.length - shtBsdt.length) >= 0 ? dhtBsdt : 0;
        int dservName = (dservName = bservName.length - sservName.length) >= 0 ? dservName : 0;
        int dafsRespCodePos = (dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length) >= 0 ? dafsRespCodePos : 0;
        
        // Copy data into fields of the required length.  Note that left padding will occur automatically if the data to be copied is less
        // than the length of the field.

        System.arraycopy(sdateLog, 0, bdateLog, ddateLog, ldateLog);
        System.arraycopy(stimeLog, 0, btimeLog, dtimeLog, ltimeLog);
        System.arraycopy(stisLog, 0, btisLog, dtisLog, ltisLog);
        System.arraycopy(srmtIp, 0, brmtIp, drmtIp, lrmtIp);
        System.arraycopy(srmtPort, 0, brmtPort, drmtPort, lrmtPort);
        System.arraycopy(sRefConn, 0, brefConn, drefConn, lrefConn);
        System.arraycopy(sRefReq, 0, brefReq, drefReq, lrefReq);
        System.arraycopy(sRefNod, 0, brefNod, drefNod, lrefNod);
        // The six bytes of "AF1700" land at displacement 4, so btrcd becomes four spaces followed
        // by AF1700.
        System.arraycopy(strcd, 0, btrcd, dtrcd, ltrcd);
        System.arraycopy(swebService, 0, bwebService, dwebService, lwebService);
        System.arraycopy(stoTime, 0, btoTime, dtoTime, ltoTime);
        System.arraycopy(shtSeq, 0, bhtSeq, dhtSeq, lhtSeq);
        System.arraycopy(shtTlid, 0, bhtTlid, dhtTlid, lhtTlid);
        System.arraycopy(shtBsdt, 0, bhtBsdt, dhtBsdt, lhtBsdt);
        System.arraycopy(sservName, 0, bservName, dservName, lservName);
        System.arraycopy(safsRespCodePos, 0, bAfsRespCodePos, dafsRespCodePos, lafsRespCodePos);

        // All fields now contain the data left padded to the field length.
        // Copy fields into display header at their fixed offsets.

        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        // The remote IP covers offsets 0 to 44, including the nine leading spaces.
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // The 10-byte code field is split in two: "    A" goes to offset 50 and "F1700" goes to
        // offset 304.
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        // The response code position "98" is stored as " 98" at offsets 206 to 208.
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

		// These are fixed blank values: the amount gets 18 '0' bytes, and the 40 spaces of desc
		// are split 10 + 24 + 6 across three fields.
		byte[] amt = new byte[18];
		byte[] desc = new byte[40];
		Arrays.fill(amt, (byte)0x30);
		Arrays.fill(desc, (byte)0x20);
		System.arraycopy(amt, 0, realDspHdr, 286, 18); //AMT1
		System.arraycopy(desc, 0, realDspHdr, 62, 10); //REV1
		System.arraycopy(desc, 10, realDspHdr, 209, 24); //REV2
		System.arraycopy(desc, 34, realDspHdr, 280, 6); //NARR
		
        // This is the caller's own array, now filled in, so the caller can also keep using its
        // original reference.
        return realDspHdr;
    }
}
