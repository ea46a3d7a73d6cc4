/*
 * Sends one request to a remote queue service over HTTP and turns its reply into the endpoint's
 * response map. The request comes from the caller's raw bytes, or is built by the parser from the
 * mapped data. It is then cut into a 303-byte header, a 381-byte header and the trailing data. The
 * first header goes into a new 312-byte display header, whose fixed fields reformatWithAFSData
 * then overwrites, and only that display header plus the trailing data is posted. The reply, minus
 * its own 312-byte display header, is joined back onto the two original headers and parsed. The
 * result is a map whose header status is "/AA" on success or a ".DPC" code on failure.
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
 * AFS1620 - Service to call MQJAVA via HTTP.
 */
public class AFS1620AutoRsvr1600Service extends ServerEPJAVAAbstract {

    /**
     * Constructor
     */
    public AFS1620AutoRsvr1600Service() {

    }

    /**
     * Nothing is prepared here because each call to execute builds its own parser and HTTP client.
     */
    @Override
    public void initialize() throws Exception {
        
    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        // All the work is done per request in processHashMap, so calls share no state beyond the
        // configuration properties.
        return processHashMap(cr);
    }

    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
        // hm is changed in place below; HashMap.replace only overwrites the message type when that
        // key already exists and otherwise leaves the map as it is.
        HashMap <String, String> hm = cr.getMappedData();
        HashMap <String, String> prop = getProperties();
        
        /*
         * Replace the message type with the actual transaction code 1620.
         */
        hm.replace("message/body/T11MSGTYP_messageType", "1620");
        
        // tc names the transaction layout for the parser both when building the request and when
        // parsing the reply.
        String tc = "AFS1620AutoRsvr1600";
        // The AFSRESPFLD property holds the key of the reply map whose value must equal "00" for
        // the call to count as successful.
        String tcResp = prop.get("AFSRESPFLD");
        // Raw data is optional; when absent, the parser call below builds it.
        byte[] bdat = cr.getRawData();
        
        // The same parser instance serves both the request build and the reply parse, so both use
        // one application code and one set of header field names.
        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", 
            "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", 
            "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
        
        /*
         * Need to create request message if not supplied.
         */
        if(bdat == null) {
            // With no raw message supplied, the parser builds the request from the mapped data.
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }
        
        /*
         * Split the message into three segments:
         *  1. The wsDspHdr (where ws <=> webService), the first 303 bytes.
         *  2. The ebsHdr, the next 381 bytes.
         *  3. The afsDat, the rest of the message after the first two parts.
         * A new space-filled 312-byte display header is built from the wsDspHdr.
         */
        byte[] realDspHdr = new byte[312];
        // The input must hold at least 684 bytes (303 + 381); a shorter array makes one of the
        // copies below throw.
        byte[] wsDspHdr = new byte[303];
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        // Only bytes 0 to 8 are left uncovered by the header copied at offset 9 (9 + 303 = 312),
        // so the space fill matters only there, and reformatWithAFSData later overwrites those
        // bytes with the remote IP field.
        Arrays.fill(realDspHdr, (byte) 32);
        
        byte[] ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
        
        // afsPos is 684, so a 1000-byte message yields 316 bytes of trailing data and an exactly
        // 684-byte message yields an empty one.
        int afsPos = ebsHdr.length + wsDspHdr.length;
        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        /*
         * Place the wsDspHdr at offset 9 of the real display header, then reformat it with the request data.
         */
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sizing mqDat before the reformat works because reformatWithAFSData writes into the array
        // it is given and returns that same 312-byte array.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        
        /*
         * Assemble the request message for the MQ in HTTP path.
         */
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        // The posted body is the 312-byte display header plus the trailing data; the 381-byte
        // header is not sent and is kept only to rebuild the reply.
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
        // The request log receives the exact bytes that go on the wire.
        enqueueCommsLog(cr, true, "ASCII", mqDat);
        
        HTTPMessage resp = null;
        boolean isTimeout = false;
        String[] respDes = new String[3];
        HTTPClient hc = null;
        try {
            // A missing or non-numeric port or timeout property makes Integer.parseInt throw
            // inside this try, so the call ends with the failure path and no connection attempt.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false,
                    Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap <String, String> httpHeader = new HashMap <>();
            // Content-Length is set from the byte count of mqDat, not from any character count.
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            
            // The body is posted with the service name as the second argument; the two true flags
            // are passed through as given.
            resp = hc.writeAndRead(null, cr.getServiceName(), null,
                    httpHeader, "POST", mqDat, true, true);
        }
        catch(Exception ex) {
            resp = null;
            // Any exception during setup, connect or exchange lands here and is marked as a
            // timeout, which later selects status ".DPC9992".
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            // respDes[0] holds the exception text and respDes[1] and respDes[2] hold its first two
            // stack frames, which end up in E13RPDS1 to E13RPDS3.
            for(int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        }
        finally {
            // The client is closed whether or not the exchange succeeded.
            if(hc != null) {
                hc.close();
                hc = null;
            }
        }

        HashMap <String, String> respHash = new HashMap <>();
        // "/AA" is the success status and is kept only if a reply is parsed and its status field
        // reads "00".
        String msta = "/AA";
        if(resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
            // The reply starts with a 312-byte display header. Only the bytes after it are kept as
            // AFS data, so a reply shorter than 312 bytes is not read.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
            // Unlike the request log, the reply log gets only the data after the 312-byte display
            // header.
            enqueueCommsLog(cr, false, "ASCII", afsDat);

            // The reply is rebuilt in the original input layout, 303-byte header then 381-byte
            // header then reply data, so the parser reads it with the same offsets as the request.
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
            // Offsets 89 to 91 lie inside the copied 303-byte header, so "/AA" replaces whatever
            // the request carried there before parsing.
            afsResp[89] = '/';
            afsResp[90] = 'A';
            afsResp[91] = 'A';
            
            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(),
                    false, false, false).getHashMap();
            
            String respStatus = respHash.get(tcResp);
            // A missing status key or any value other than "00" (case ignored) turns the result
            // into ".DPC9998" even though a reply arrived.
            if(respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                msta = ".DPC9998";
            }
        }
        else {
            // Also reached when writeAndRead returned null or a reply shorter than 312 bytes.
            if(isTimeout) {
                // isTimeout is true only when an exception was caught; a null or short reply
                // without an exception gives ".DPC9998" instead.
                msta = ".DPC9992";
            }
            else {
                msta = ".DPC9998";
            }
        }
        
        // With no reply, or a reply that parses to nothing, the response falls back to the
        // request's mapped data so the caller still gets its fields back with the status added.
        if(respHash.size() == 0) {
            respHash.putAll(cr.getMappedData());
        }
        respHash.put("message/header/I13MSTA", msta);
        // Without an exception these three entries are set to null values, which HashMap accepts.
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);
        
        return new ServerEPJAVAResponse(respHash, false);
    }
    
    /**
     * No resources outlive a single call, so there is nothing to release.
     */
    @Override
    public void shutdown() throws Exception {
        
    }
    
    /**
     * Reformats the display header passed in with the info of the cr and hm passed in.
     * 
     * @param realDspHdr         The byte array to reformat
     * @param afsDat             The AFS data segment of the message
     * @param cr The ServerEPJAVARequest to get the data from
     * @param hm                 The mapped request data
     * @return The reformatted header
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr,
            HashMap<String, String> hm) {
        // All three timestamps come from the request time, not the send time, and are formatted in
        // the JVM's default time zone.
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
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
        
        /*
         * Prioritise 'message' format over 'message.abcsreq'.
         */
        String strhtSeq = (hm.get("message/body/TLBSEQ_journalSeq") != null) ? hm.get("message/body/TLBSEQ_journalSeq") :
            hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = (hm.get("message/body/TLBID_tellerID") != null) ? hm.get("message/body/TLBID_tellerID") :
            hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = (hm.get("message/body/TLBTDT_transactionDate") != null) ? hm.get("message/body/TLBTDT_transactionDate") :
            hm.get("message/body/abcsreq/TLBTDT_transactionDate");                
        
        // getBytes uses the platform default charset, so non-ASCII input can take more bytes than
        // characters and be cut by the length caps below.
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1620".getBytes();        // TC only needs to be 6 bytes
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // Missing mapped values default to "0" for the sequence and date and to a space for the
        // teller, which the padding below then widens to the full field.
        byte[] shtSeq = (strhtSeq != null) ? strhtSeq.getBytes() : new byte[]{0x30};
        byte[] shtTlid = (strhtTlid != null) ? strhtTlid.getBytes() : new byte[]{0x20};
        byte[] shtBsdt = (strbsdt != null) ? strbsdt.getBytes() : new byte[]{0x30};
        byte[] sservName = getInstanceName().getBytes();
        byte[] safsRespCodePos = "85".getBytes();
        
        // Fields filled with byte 0x30 are numeric and padded with leading zeros; those filled
        // with 0x20 are text and padded with leading spaces.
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
        
        // Each copy length is capped at the field width, so an overlong value keeps only its
        // leading bytes, for example a 40-byte service name keeps its first 30.
        int ldateLog = (sdateLog.length >= bdateLog.length) ? bdateLog.length : sdateLog.length;
        int ltimeLog = (stimeLog.length >= btimeLog.length) ? btimeLog.length : stimeLog.length;
        int ltisLog = (stisLog.length >= btisLog.length) ? btisLog.length : stisLog.length;
        int lrmtIp = (srmtIp.length >= brmtIp.length) ? brmtIp.length : srmtIp.length;
        int lrmtPort = (srmtPort.length >= brmtPort.length) ? brmtPort.length : srmtPort.length;
        int lrefConn = (sRefConn.length >= brefConn.length) ? brefConn.length : sRefConn.length;
        int lrefReq = (sRefReq.length >= brefReq.length) ? brefReq.length : sRefReq.length;
        int lrefNod = (sRefNod.length >= brefNod.length) ? brefNod.length : sRefNod.length;
        int ltrcd = (strcd.length >= btrcd.length) ? btrcd.length : strcd.length;
        int lwebService = (swebService.length >= bwebService.length) ? bwebService.length : swebService.length;
        int ltoTime = (stoTime.length >= btoTime.length) ? btoTime.length : stoTime.length;
        int lhtSeq = (shtSeq.length >= bhtSeq.length) ? bhtSeq.length : shtSeq.length;
        int lhtTlid = (shtTlid.length >= bhtTlid.length) ? bhtTlid.length : shtTlid.length;
        int lhtBsdt = (shtBsdt.length >= bhtBsdt.length) ? bhtBsdt.length : shtBsdt.length;
        int lservName = (sservName.length >= bservName.length) ? bservName.length : sservName.length;
        int lafsRespCodePos = (safsRespCodePos.length >= bAfsRespCodePos.length) ? bAfsRespCodePos.length : safsRespCodePos.length;
        
        /*
         * Calculate the difference to decide where to start arraycopy from.  Condition must be true, but just in case it fails,
         * set the difference to be zero.
         */
        int ddateLog, dtimeLog, dtisLog, drmtIp, drmtPort;
        int drefConn, drefReq, drefNod;
        int dtrcd, dwebService, dtoTime, dhtSeq, dhtTlid, dhtBsdt, dservName;
        int dafsRespCodePos;
        // Each offset is width minus value length, which right-aligns the value; for "85" in the
        // 3-byte field the offset is 1, giving " 85", and an overlong value gets offset 0.
        ddateLog = ((ddateLog = bdateLog.length - sdateLog.length) >= 0) ? ddateLog : 0;
        dtimeLog = ((dtimeLog = btimeLog.length - stimeLog.length) >= 0) ? dtimeLog : 0;
        dtisLog = ((dtisLog = btisLog.length - stisLog.length) >= 0) ? dtisLog : 0;
        drmtIp = ((drmtIp = brmtIp.length - srmtIp.length) >= 0) ? drmtIp : 0;
        drmtPort = ((drmtPort = brmtPort.length - srmtPort.length) >= 0) ? drmtPort : 0;
        drefConn = ((drefConn = brefConn.length - sRefConn.length) >= 0) ? drefConn : 0;
        drefReq = ((drefReq = brefReq.length - sRefReq.length) >= 0) ? drefReq : 0;
        drefNod = ((drefNod = brefNod.length - sRefNod.length) >= 0) ? drefNod : 0;
        dtrcd = ((dtrcd = btrcd.length - strcd.length) >= 0) ? dtrcd : 0;
        dwebService = ((dwebService = bwebService.length - swebService.length) >= 0) ? dwebService : 0;
        dtoTime = ((dtoTime = btoTime.length - stoTime.length) >= 0) ? dtoTime : 0;
        dhtSeq = ((dhtSeq = bhtSeq.length - shtSeq.length) >= 0) ? dhtSeq : 0;
        dhtTlid = ((dhtTlid = bhtTlid.length - shtTlid.length) >= 0) ? dhtTlid : 0;
        dhtBsdt = ((dhtBsdt = bhtBsdt.length - shtBsdt.length) >= 0) ? dhtBsdt : 0;
        dservName = ((dservName = bservName.length - sservName.length) >= 0) ? dservName : 0;
        dafsRespCodePos = ((dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length) >= 0) ? dafsRespCodePos : 0;
        
        /*
         * Populate the byte arrays with the correct values.
         */
        System.arraycopy(sdateLog, 0, bdateLog, ddateLog, ldateLog);
        // Only the tail of each field is overwritten, so the fill from above stays as left
        // padding.
        System.arraycopy(stimeLog, 0, btimeLog, dtimeLog, ltimeLog);
        System.arraycopy(stisLog, 0, btisLog, dtisLog, ltisLog);
        System.arraycopy(srmtIp, 0, brmtIp, drmtIp, lrmtIp);
        System.arraycopy(srmtPort, 0, brmtPort, drmtPort, lrmtPort);
        System.arraycopy(sRefConn, 0, brefConn, drefConn, lrefConn);
        System.arraycopy(sRefReq, 0, brefReq, drefReq, lrefReq);
        System.arraycopy(sRefNod, 0, brefNod, drefNod, lrefNod);
        System.arraycopy(strcd, 0, btrcd, dtrcd, ltrcd);
        System.arraycopy(swebService, 0, bwebService, dwebService, lwebService);
        System.arraycopy(stoTime, 0, btoTime, dtoTime, ltoTime);
        System.arraycopy(shtSeq, 0, bhtSeq, dhtSeq, lhtSeq);
        System.arraycopy(shtTlid, 0, bhtTlid, dhtTlid, lhtTlid);
        System.arraycopy(shtBsdt, 0, bhtBsdt, dhtBsdt, lhtBsdt);
        System.arraycopy(sservName, 0, bservName, dservName, lservName);
        System.arraycopy(safsRespCodePos, 0, bAfsRespCodePos, dafsRespCodePos, lafsRespCodePos);
        
        /*
         * Copy the data to the real display header.
         */
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        // Each field overwrites its fixed span of the 312-byte header, replacing what the copied
        // 303-byte header held there; the IP field covers 0 to 44 and the port field 45 to 49.
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // Trace: "AF1620" right-aligned in 10 bytes is four spaces then AF1620, so bytes 50 to 54
        // get four spaces and "A" while bytes 304 to 308 get "F1620".
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);              // Need to copy TC into two locations
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);          // Need to copy TC into two locations
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        // The timeout value takes 138 to 150, and sequence, teller and date then follow back to
        // back from 181 to 205.
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        // Bytes 206 to 208 receive " 85" from the right-aligned copy above.
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        /*
         * Non-mandatory fields, clear them.
         */
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];

        // The amount is filled with '0' digits and the description with spaces, so the cleared
        // fields stay valid for their numeric or text type.
        Arrays.fill(amt, (byte) 48);                // Initialise.
        Arrays.fill(desc, (byte) 32);               // Initialise.

        // Bytes 286 to 303 become eighteen zeros, ending just before the second transaction code
        // part at 304.
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        // The 40-byte blank description is spread over three spans: 62 to 71, 209 to 232 and 280
        // to 285, a total of 40 bytes.
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);
        
        // The returned array is the one passed in, modified in place, so callers may use either
        // reference.
        return realDspHdr;
    }
}
