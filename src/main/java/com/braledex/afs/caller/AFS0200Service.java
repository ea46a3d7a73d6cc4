/*
 * Relays one AFS0200 request from a service endpoint to a backend over HTTP and turns the reply
 * back into a field map. execute hands each request to processHashMap. That method takes the raw
 * request bytes, or has SLMBASEParser build them from the mapped fields, and splits them into a
 * 303-byte header, a 381-byte header and a body. It then sends a rebuilt 312-byte header followed
 * by the body. reformatWithAFSData fills that rebuilt header from request metadata, teller fields
 * in the map and fixed offsets of the body. The reply body is rejoined with the two saved headers
 * and parsed, and a status code plus any error text is written into the returned map.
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
 * Keeps no per-request state in fields; each call builds its own parser, buffers and HTTP client
 * and reads connection settings from getProperties.
 */
public class AFS0200Service extends ServerEPJAVAAbstract {
    public AFS0200Service() {
        super();
    }

    @Override
    public void initialize() throws Exception {
        // do nothing
    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        // Each request goes straight to processHashMap; initialize and shutdown do nothing.
        return this.processHashMap(cr);
    }
    
    
    /**
     * Precondition: the request bytes must hold at least 826 bytes, which is 303 plus 381 header
     * bytes and then a body of at least 142 bytes read by reformatWithAFSData. Shorter input makes
     * an arraycopy throw out of this method before anything is sent. I13MSTA in the result is /AA
     * when the reply's AFSRESPFLD field is 00, .DPC9992 after any exception in the exchange, and
     * .DPC9998 otherwise.
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception{
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = this.getProperties();
        final String tc = "AFS0200";
        // Names the reply field whose value is checked against 00 below.
        final String tcResp = prop.get("AFSRESPFLD");
        byte[] bdat = cr.getRawData();
        // The parser reads the reply back. When no raw bytes came with the request, it also
        // encodes the mapped fields into the request layout.
        SLMBASEParser parser = new SLMBASEParser(this.getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
        if (bdat == null)
        {
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        // The header actually sent is 312 bytes, 9 more than the 303-byte header taken from the
        // request.
        byte[] realDspHdr = new byte[312];
        byte[] wsDspHdr = new byte[303];

        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);

        // Space padding, so any byte not set below goes out as a blank.
        Arrays.fill(realDspHdr, (byte) 32);

        // The second header is kept only to rebuild the reply for the parser; it is left out of
        // what is sent.
        byte[] ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
        // The body starts at byte 684 (303 + 381); for an 826-byte input it is 142 bytes long.
        int afsPos = ebsHdr.length + wsDspHdr.length;
        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        // Shifts the request header right by 9 bytes. This must run before reformatWithAFSData,
        // which overwrites chosen ranges of the result, including bytes 0 to 44 where the start of
        // the shifted header lands.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sizing before reformatting holds because reformatWithAFSData returns the same 312-byte
        // array it is given.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];

        realDspHdr = this.reformatWithAFSData(realDspHdr, afsDat, cr, hm);

        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);

        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        // Logs the outgoing bytes with the flag true; the reply body is logged later with false.
        this.enqueueCommsLog(cr, true, "ASCII", mqDat);
        
        HTTPMessage resp = null;
        boolean isTimeout = false;
        // Holds the exception text and its first two stack frames; all three stay null when the
        // exchange succeeds and are written to E13RPDS1 to E13RPDS3 as they are.
        String respDes[] = new String[3];
        
        HTTPClient hc = null;
        try {
            // AFSMQIP defaults to localhost, but the port and both timeouts have no default. A
            // missing or non-numeric value makes parseInt throw, and the catch below records that
            // like any failed exchange.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<String, String>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));

            resp = hc.writeAndRead(null,
                    cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            resp = null;
            // Set on any exception, not only a timeout, so a failure in building the client,
            // connecting, writing or reading ends as .DPC9992.
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            // Fills respDes[1] and respDes[2] from stack frames 0 and 1.
            int i = 1;
            int j = 0;
            while (i < respDes.length) {
                respDes[i] = se[j++].toString();
                i++;
            }
        } finally {
            // Closes the client whether or not the exchange failed.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }

        HashMap<String, String> respHash = new HashMap<String, String>();
        String msta = "/AA";

        // A null reply without an exception, or one shorter than 312 bytes, ends as .DPC9998
        // below. A reply of exactly 312 bytes gives an empty body.
        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
            // The reply is taken to start with a header as long as the one sent (312 bytes), which
            // is dropped here. A shorter reply is not read and gives .DPC9998.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
            this.enqueueCommsLog(cr, false, "ASCII", afsDat);

            // Puts the reply body back behind the two request headers, in the same layout as the
            // request bytes, for the parser; the 312-byte header sent out is not part of it.
            byte[] afsResp = new byte[
                                    wsDspHdr.length
                                    + ebsHdr.length
                                    + afsDat.length
                                    ];
                System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
                System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
                System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
                // Overwrites bytes 89 to 91 of the first header with ASCII '/', 'A', 'A', the same
                // text as the default status /AA.
                afsResp[89] = 47;
                afsResp[90] = 65;
                afsResp[91] = 65;
                
                respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();

                String respStatus = respHash.get(tcResp);
                // A missing status field counts as a failure just like any code other than 00;
                // letter case is ignored.
                if ((respStatus == null) || (!respStatus.equalsIgnoreCase("00"))) {
                    msta = ".DPC9998";
                }
        }
        else {
            // Reached when there is no usable reply; only an exception in the exchange gives
            // .DPC9992.
            if (isTimeout) {
                msta = ".DPC9992";
            }
            else {
                msta = ".DPC9998";
            }
        }

        // When nothing was parsed, the request's own fields are echoed back beneath the status
        // entries.
        if (respHash.size() == 0) {
            respHash.putAll(cr.getMappedData());
        }
        // These four entries are written last, so they replace any values the parser gave for the
        // same keys.
        respHash.put("message/header/I13MSTA", msta);
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);
        
        return new ServerEPJAVAResponse(respHash, false);
    }

    @Override
    public void shutdown() throws Exception {
        // do nothing
    }
    
    /**
     * Writes fixed-width fields into the 312-byte header in place and returns the same array. Each
     * value is turned into bytes with the platform default charset and placed in a buffer
     * prefilled with '0' for numeric fields or a space for text. It is right-aligned there and cut
     * to its leading bytes when too long. Reads afsDat up to offset 141, so the body must be at
     * least 142 bytes.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm)
    {
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        
        // The date, time and millisecond fields all come from the request time, not the current
        // clock, formatted in the default time zone.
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
        
        // Teller sequence, teller ID and transaction date are looked up first directly under
        // message/body, then under message/body/abcsreq.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq")!=null?
                hm.get("message/body/TLBSEQ_journalSeq"):hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID")!=null?
                hm.get("message/body/TLBID_tellerID"):hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate")!=null?
                hm.get("message/body/TLBTDT_transactionDate"):hm.get("message/body/abcsreq/TLBTDT_transactionDate");
        
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr .getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr .getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1600".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // A missing value becomes a single '0' or space; after padding this gives the same
        // all-filler field as the prefill, for example 000000000 for the sequence.
        byte[] shtSeq = (strhtSeq!=null)?strhtSeq.getBytes():new byte[]{0x30};
        byte[] shtTlid = (strhtTlid!=null)?strhtTlid.getBytes():new byte[]{0x20};
        byte[] shtBsdt = (strbsdt!=null)?strbsdt.getBytes():new byte[]{0x30};
        byte[] sservName = this.getInstanceName().getBytes();
        // The status-code field always gets the fixed text 85, so in its 3-byte space-filled
        // buffer it reads ' 85'.
        byte[] safsRespCodePos = ("85").getBytes();
        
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
        
        // Each l is the number of bytes copied: the value's length, capped at the field width.
        int ldateLog = (sdateLog.length >= bdateLog.length)?bdateLog.length:sdateLog.length;
        int ltimeLog = (stimeLog.length >= btimeLog.length)?btimeLog.length:stimeLog.length;
        int ltisLog = (stisLog.length >= btisLog.length)?btisLog.length:stisLog.length;
        int lrmtIp = (srmtIp.length >= brmtIp.length)?brmtIp.length:srmtIp.length;
        int lrmtPort = (srmtPort.length >= brmtPort.length)?brmtPort.length:srmtPort.length;
        int lrefConn = (sRefConn.length >= brefConn.length)?brefConn.length:sRefConn.length;
        int lrefReq = (sRefReq.length >= brefReq.length)?brefReq.length:sRefReq.length;
        int lrefNod = (sRefNod.length >= brefNod.length)?brefNod.length:sRefNod.length;
        int ltrcd = (strcd.length >= btrcd.length)?btrcd.length:strcd.length;
        int lwebService = (swebService.length >= bwebService.length)?bwebService.length:swebService.length;
        int ltoTime = (stoTime.length >= btoTime.length)?btoTime.length:stoTime.length;
        int lhtSeq = (shtSeq.length >= bhtSeq.length)?bhtSeq.length:shtSeq.length;
        int lhtTlid = (shtTlid.length >= bhtTlid.length)?bhtTlid.length:shtTlid.length;
        int lhtBsdt = (shtBsdt.length >= bhtBsdt.length)?bhtBsdt.length:shtBsdt.length;
        int lservName = (sservName.length >= bservName.length)?bservName.length:sservName.length;
        int lafsRespCodePos = (safsRespCodePos.length >= bAfsRespCodePos.length)?bAfsRespCodePos.length:safsRespCodePos.length;
        
        // Each d is where the value starts in its field: the spare width, clamped at 0 for a value
        // that fills or overflows it. For example, port 8080 in the 5-byte field gives d=1 and
        // l=4, so the field reads ' 8080'; sequence 123 in the 9-byte field reads 000000123.
        int ddateLog = bdateLog.length - sdateLog.length;
        ddateLog = (ddateLog >= 0)?ddateLog:0;
        int dtimeLog = btimeLog.length - stimeLog.length;
        dtimeLog = (dtimeLog >= 0)?dtimeLog:0;
        int dtisLog = btisLog.length - stisLog.length;
        dtisLog = (dtisLog >= 0)?dtisLog:0;
        int drmtIp = brmtIp.length - srmtIp.length;
        drmtIp = (drmtIp >= 0)?drmtIp:0;
        int drmtPort = brmtPort.length - srmtPort.length;
        drmtPort = (drmtPort >= 0)?drmtPort:0;
        int drefConn = brefConn.length - sRefConn.length;
        drefConn = (drefConn >= 0)?drefConn:0;
        int drefReq = brefReq.length - sRefReq.length;
        drefReq = (drefReq >= 0)?drefReq:0;
        int drefNod = brefNod.length - sRefNod.length;
        drefNod = (drefNod >= 0)?drefNod:0;
        int dtrcd = btrcd.length - strcd.length;
        dtrcd = (dtrcd >= 0)?dtrcd:0;
        int dwebService = bwebService.length - swebService.length;
        dwebService = (dwebService >= 0)?dwebService:0;
        int dtoTime = btoTime.length - stoTime.length;
        dtoTime = (dtoTime >= 0)?dtoTime:0;
        int dhtSeq = bhtSeq.length - shtSeq.length;
        dhtSeq = (dhtSeq >= 0)?dhtSeq:0;
        int dhtTlid = bhtTlid.length - shtTlid.length;
        dhtTlid = (dhtTlid >= 0)?dhtTlid:0;
        int dhtBsdt = bhtBsdt.length - shtBsdt.length;
        dhtBsdt = (dhtBsdt >= 0)?dhtBsdt:0;
        int dservName = bservName.length - sservName.length;
        dservName = (dservName >= 0)?dservName:0;
        int dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length;
        dafsRespCodePos = (dafsRespCodePos >= 0)?dafsRespCodePos:0;
        
        // Over-long values keep their leading bytes; a 15-digit timeout value keeps only its first
        // 13 digits.
        System.arraycopy(sdateLog, 0, bdateLog, ddateLog, ldateLog);
        System.arraycopy(stimeLog, 0, btimeLog, dtimeLog, ltimeLog);
        System.arraycopy(stisLog, 0, btisLog, dtisLog, ltisLog);
        System.arraycopy(srmtIp, 0,brmtIp, drmtIp, lrmtIp);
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
        
        
        // Each trailing note gives the field's last byte in the header; for example, dateLog fills
        // bytes 233 to 240.
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length); //dateLog-240
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length); //timeLog-246
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length); //tis-249
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length); //rmt-square-ip-44
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length); //rmt-port-49
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length); //connection-nbr-103
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length); //request-nbr-105
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length); //node-idx-107
        // The 10-byte transaction code is split in two. AF1600 right-aligned reads four spaces
        // then AF1600, so bytes 50 to 54 get four spaces and A, and bytes 304 to 308 get F1600.
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5); //txn-code-pt1-54
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5); //txn-code-pt2-308
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length); //webservice-nm-137
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length); //time-ms-ntk-150
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length); //seq-189
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length); //tlid-199
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length); //bsdt-205
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length); //service-nm-279
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length); //status-cd-208
        
        
        // Copies four text fields unchanged and with no padding from fixed body offsets: bytes 84
        // to 101, 102 to 111, 112 to 135 and 136 to 141.
        System.arraycopy(afsDat, 84, realDspHdr, 286, 18); //msg-txt-303
        System.arraycopy(afsDat, 102, realDspHdr, 62, 10); //sec-txt-71
        System.arraycopy(afsDat, 112, realDspHdr, 209, 24); //status-txt-232
        System.arraycopy(afsDat, 136, realDspHdr, 280, 6); //iso-cd-285

        return realDspHdr;
    }
}
