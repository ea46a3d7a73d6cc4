/*
 * Relays one AFS0320 request to an HTTP endpoint and turns the reply back into a field map.
 * processHashMap takes the raw request bytes, or builds them from the mapped fields with
 * SLMBASEParser. It splits those bytes into a 303-byte header, a 381-byte header and a payload,
 * then builds a 312-byte outbound header that reformatWithAFSData fills with request metadata. The
 * outbound header plus payload is posted, and the reply payload is reattached to the two original
 * headers so the same parser can decode it. The returned map always carries a status in
 * message/header/I13MSTA and three error-description keys.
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

public class AFS0320Service extends ServerEPJAVAAbstract {

    public void initialize() throws Exception {
        //no op
    }

    /**
     * Delegates to processHashMap, which builds the whole response map for this request.
     */
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr)
            throws Exception {
        return processHashMap(cr);
    }

    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr)
            throws Exception {
        HashMap<String,String> hm = cr.getMappedData();
        HashMap<String,String> prop = getProperties();
        String tc = "AFS0320";
        // Names the decoded reply field whose value must be "00" for the reply to count as a
        // success.
        String tcResp = prop.get("AFSRESPFLD");

        byte[] bdat = cr.getRawData();

        // One parser, holding the application code and a fixed set of header field names, both
        // encodes the request when no raw bytes arrived and decodes the reply later, so both
        // directions share one layout.
        SLMBASEParser parser = new SLMBASEParser(
                getOperationsLoader().getBasePath(),
                prop.get("APPCODE"),
                false, "message", "header", "body", "subBody",
                "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER",
                "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
        // Raw bytes take precedence; a message is built from the mapped fields only when the
        // request carries none.
        if (bdat==null) {
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        // The outbound header is 9 bytes longer than the incoming one; it is space-filled first so
        // its 9 leading bytes, which the copy below does not cover, start as blanks.
        byte[] realDspHdr = new byte[312];
        byte[] wsDspHdr = new byte[303]; // should map position 0 to 302
        // Input must hold at least 684 bytes (303 + 381), or these copies throw; input of exactly
        // 684 bytes yields an empty payload.
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        Arrays.fill(realDspHdr, (byte) 0x20);

        byte[] ebsHdr = new byte[381]; //should start from position 303
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        int afsPos = ebsHdr.length+wsDspHdr.length;
        byte[] afsDat = new byte[bdat.length-afsPos]; //should start from position 684
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        // Shifts the incoming header right by 9, so incoming byte n lands at outbound byte n+9;
        // bytes that reformatWithAFSData does not overwrite keep these shifted values.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sizing before reformatting works because reformatWithAFSData writes into the same
        // 312-byte array and returns it with its length unchanged.
        byte[] mqDat = new byte[realDspHdr.length+afsDat.length];
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        // put in mqDat
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        // Logs the exact bytes sent; the flag is true here and false for the reply logged below.
        enqueueCommsLog(cr, true, "ASCII", mqDat);

        HTTPMessage resp = null;
        boolean isTimeout = false;
        String[] respDes = new String[3];
        HTTPClient hc = null;
        try {
            // Host defaults to localhost, but port and both timeouts have no default: a missing or
            // non-numeric value makes parseInt throw inside this try, and that is handled like any
            // connection failure.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"),
                                Integer.parseInt(prop.get("AFSMQPORT")),
                                false,
                                Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")),
                                Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String,String> httpHeader = new HashMap<String,String>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            // The body is posted with its exact byte count as Content-Length.
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            resp = null;
            // Any exception, not only a read timeout, sets this flag, which later selects status
            // .DPC9992.
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            // j runs 0 and 1, so the three descriptions become the exception text followed by its
            // top two stack frames.
            for (int i=1,j=0;i<respDes.length;i++,j++)
                respDes[i] = se[j].toString();
        } finally {
            // Closes the connection whether or not the exchange succeeded.
            if (hc != null)
                hc.close();
            hc=null;
        }

        HashMap<String,String> respHash = new HashMap<String,String>();
        // Default success status, kept only when the reply decodes and its response field equals
        // "00".
        String msta = "/AA";

        // A reply shorter than 312 bytes cannot hold a header of the size sent, so it is treated
        // as a failure rather than sliced.
        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
        // extract the data that AFS cares about
            afsDat = new byte[respDat.length-realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
            enqueueCommsLog(cr, false, "ASCII", afsDat);

        // prepare for standard conversion
            byte[] afsResp = new byte[wsDspHdr.length+ebsHdr.length+afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length+ebsHdr.length, afsDat.length);
            // Bytes 89 to 91 of the rebuilt message are forced to "/AA" before decoding, whatever
            // the incoming header held there.
            afsResp[89] = '/' ;
            afsResp[90] = 'A' ;
            afsResp[91] = 'A' ;
        // use standard conversion
            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();
        // determine failure
            String respStatus = respHash.get(tcResp);
            // A missing field, or any value other than "00" (compared ignoring case), marks a
            // failure while the decoded fields are still returned.
            if (respStatus == null || ! respStatus.equalsIgnoreCase("00"))
                msta = ".DPC9998";
        } else {
            // Without an exception, writeAndRead returned null or a reply shorter than 312 bytes.
            if (isTimeout)
                msta = ".DPC9992";
            else
                msta = ".DPC9998";
        }

        // When nothing was decoded (no usable reply, or the parser produced an empty map), the
        // request's own fields are echoed back so the caller still gets a full map.
        if (respHash.size() == 0)
            respHash.putAll(cr.getMappedData());
        respHash.put("message/header/I13MSTA", msta);
        // These stay null unless an exception was caught; HashMap stores null values, so the keys
        // are present either way.
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);

        return new ServerEPJAVAResponse(respHash, false);
    }

    public void shutdown() throws Exception {
        // no-op
    }

    /**
     * Writes request metadata into fixed positions of the 312-byte outbound header and returns the
     * same array. Each value is converted to bytes and right-aligned in a field prefilled with '0'
     * for numeric fields or space for text fields, and the field is then copied to its offset. The
     * afsDat argument is not read.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String,String> hm) {
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        // The date, time and millisecond fields all come from the request's own timestamp, not
        // from the current clock.
        Date dt = new Date(cr.getRequestTime());

        //Initialize AFS required field to be replaced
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

        //Initialize data to be retrieved from HTTP Post
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq")!=null?hm.get("message/body/TLBSEQ_journalSeq"):hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID")!=null?hm.get("message/body/TLBID_tellerID"):hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate")!=null?hm.get("message/body/TLBTDT_transactionDate"):hm.get("message/body/abcsreq/TLBTDT_transactionDate");
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF0320".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // A null value falls back to a single pad byte, so its field ends up all zeros or all
        // spaces; with no teller ID, for example, the field is 10 spaces.
        byte[] shtSeq = strhtSeq != null?strhtSeq.getBytes():new byte[]{ 0x30 };
        byte[] shtTlid = strhtTlid != null?strhtTlid.getBytes():new byte[]{ 0x20 };
        byte[] shtBsdt = strbsdt != null?strbsdt.getBytes():new byte[]{ 0x30 };
        byte[] sservName = getInstanceName().getBytes();
        // getBytes uses the platform default charset, so a multi-byte character counts as several
        // bytes toward a field width.
        byte[] safsRespCodePos = "80".getBytes();

        //Pre-fill numeric fields with 0x30 and text fields with 0x20
        Arrays.fill(bdateLog, (byte) 0x30);
        Arrays.fill(btimeLog, (byte) 0x30);
        Arrays.fill(btisLog, (byte) 0x30);
        Arrays.fill(brmtIp, (byte) 0x20);
        Arrays.fill(brmtPort, (byte) 0x20);
        Arrays.fill(brefConn, (byte) 0x20);
        Arrays.fill(brefReq, (byte) 0x30);
        Arrays.fill(brefNod, (byte) 0x30);
        Arrays.fill(btrcd, (byte) 0x20);
        Arrays.fill(bwebService, (byte) 0x20);
        Arrays.fill(btoTime, (byte) 0x30);
        Arrays.fill(bhtSeq, (byte) 0x30);
        Arrays.fill(bhtTlid, (byte) 0x20);
        Arrays.fill(bhtBsdt, (byte) 0x30);
        Arrays.fill(bservName, (byte) 0x20);
        Arrays.fill(bAfsRespCodePos, (byte) 0x20);

        //Initialize and get length of input data from HTTP Post
        int  ldateLog = sdateLog.length >= bdateLog.length ? bdateLog.length : sdateLog.length;
        int  ltimeLog = stimeLog.length >= btimeLog.length ? btimeLog.length : stimeLog.length;
        int  ltisLog = stisLog.length >= btisLog.length ? btisLog.length : stisLog.length;
        int  lrmtIp = srmtIp.length >= brmtIp.length ? brmtIp.length : srmtIp.length;
        int  lrmtPort = srmtPort.length >= brmtPort.length ? brmtPort.length : srmtPort.length;
        int  lrefConn = sRefConn.length >= brefConn.length ? brefConn.length : sRefConn.length;
        int  lrefReq = sRefReq.length >= brefReq.length ? brefReq.length : sRefReq.length;
        int  lrefNod = sRefNod.length >= brefNod.length ? brefNod.length : sRefNod.length;
        int  ltrcd = strcd.length >= btrcd.length ? btrcd.length : strcd.length;
        int  lwebService = swebService.length >= bwebService.length ? bwebService.length : swebService.length;
        int  ltoTime = stoTime.length >= btoTime.length ? btoTime.length : stoTime.length;
        int  lhtSeq = shtSeq.length >= bhtSeq.length ? bhtSeq.length : shtSeq.length;
        int  lhtTlid = shtTlid.length >= bhtTlid.length ? bhtTlid.length : shtTlid.length;
        int  lhtBsdt = shtBsdt.length >= bhtBsdt.length ? bhtBsdt.length : shtBsdt.length;
        int  lservName = sservName.length >= bservName.length ? bservName.length : sservName.length;
        int  lafsRespCodePos = safsRespCodePos.length >= bAfsRespCodePos.length ? bAfsRespCodePos.length : safsRespCodePos.length;

        //Set the delta position
        int  ddateLog = (ddateLog = bdateLog.length - sdateLog.length) >= 0 ? ddateLog : 0;
        int  dtimeLog = (dtimeLog = btimeLog.length - stimeLog.length) >= 0 ? dtimeLog : 0;
        int  dtisLog = (dtisLog = btisLog.length - stisLog.length) >= 0 ? dtisLog : 0;
        int  drmtIp = (drmtIp = brmtIp.length - srmtIp.length) >= 0 ? drmtIp : 0;
        int  drmtPort = (drmtPort = brmtPort.length - srmtPort.length) >= 0 ? drmtPort : 0;
        int  drefConn = (drefConn = brefConn.length - sRefConn.length) >= 0 ? drefConn : 0;
        int  drefReq = (drefReq = brefReq.length - sRefReq.length) >= 0 ? drefReq : 0;
        int  drefNod = (drefNod = brefNod.length - sRefNod.length) >= 0 ? drefNod : 0;
        int  dtrcd = (dtrcd = btrcd.length - strcd.length) >= 0 ? dtrcd : 0;
        int  dwebService = (dwebService = bwebService.length - swebService.length) >= 0 ? dwebService : 0;
        int  dtoTime = (dtoTime = btoTime.length - stoTime.length) >= 0 ? dtoTime : 0;
        int  dhtSeq = (dhtSeq = bhtSeq.length - shtSeq.length) >= 0 ? dhtSeq : 0;
        int  dhtTlid = (dhtTlid = bhtTlid.length - shtTlid.length) >= 0 ? dhtTlid : 0;
        int  dhtBsdt = (dhtBsdt = bhtBsdt.length - shtBsdt.length) >= 0 ? dhtBsdt : 0;
        int  dservName = (dservName = bservName.length - sservName.length) >= 0 ? dservName : 0;
        int  dafsRespCodePos = (dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length) >= 0 ? dafsRespCodePos : 0;

        //Setting of data to the byte array
        System.arraycopy(sdateLog, 0, bdateLog, ddateLog ,ldateLog);
        System.arraycopy(stimeLog, 0, btimeLog, dtimeLog ,ltimeLog);
        System.arraycopy(stisLog, 0, btisLog, dtisLog ,ltisLog);
        System.arraycopy(srmtIp, 0, brmtIp, drmtIp ,lrmtIp);
        System.arraycopy(srmtPort, 0, brmtPort, drmtPort ,lrmtPort);
        System.arraycopy(sRefConn, 0, brefConn, drefConn ,lrefConn);
        System.arraycopy(sRefReq, 0, brefReq, drefReq ,lrefReq);
        System.arraycopy(sRefNod, 0, brefNod, drefNod ,lrefNod);
        System.arraycopy(strcd, 0, btrcd, dtrcd ,ltrcd);
        System.arraycopy(swebService, 0, bwebService, dwebService ,lwebService);
        System.arraycopy(stoTime, 0, btoTime, dtoTime ,ltoTime);
        System.arraycopy(shtSeq, 0, bhtSeq, dhtSeq ,lhtSeq);
        System.arraycopy(shtTlid, 0, bhtTlid, dhtTlid ,lhtTlid);
        System.arraycopy(shtBsdt, 0, bhtBsdt, dhtBsdt ,lhtBsdt);
        System.arraycopy(sservName, 0, bservName, dservName ,lservName);
        System.arraycopy(safsRespCodePos, 0, bAfsRespCodePos, dafsRespCodePos, lafsRespCodePos);

        // None of the target ranges overlap, so the order of these copies does not matter; bytes
        // outside them, such as 55 to 61, 72 to 91, 151 to 180 and 309 to 311, keep the shifted
        // incoming header.
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // The 10-byte code field is split: "AF0320" right-aligns to "    AF0320", so bytes 50 to
        // 54 get "    A" and bytes 304 to 308 get "F0320".
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        // "80" right-aligned in three spaces gives " 80" at bytes 206 to 208.
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        // blank amount and description fields
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];
        Arrays.fill(amt, (byte) 0x30);
        Arrays.fill(desc, (byte) 0x20);
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);

        return realDspHdr;
    }
}
