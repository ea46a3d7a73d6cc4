/*
 * Forwards one request to a backend over HTTP and turns the reply into a field map. The request
 * bytes, taken raw or built by the parser from mapped fields, are split into a 303-byte header, a
 * 381-byte header and a trailing payload. The first header is rebuilt into a 312-byte header
 * stamped with request metadata and payload fields, then sent with the payload. The reply payload
 * is rejoined to the two original headers, parsed, and given a status code and error text. All
 * state is local to each call.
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
 * initialize and shutdown do nothing, so every call to execute builds its own parser and HTTP
 * connection.
 */
public class AFS0150Service extends ServerEPJAVAAbstract
{

   @Override
   public void initialize() throws Exception
   {
      // Do nothing...
   }

   @Override
   public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception
   {


      return processHashMap(cr);

   }

   private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception
   {

      // The same mapped fields feed the parser when raw bytes are missing, feed
      // reformatWithAFSData, and are echoed back when no reply could be parsed.
      HashMap<String, String> hm = cr.getMappedData();
      HashMap<String, String> prop = getProperties();
      String tc = "AFS0150";
      // Names the key in the parsed reply whose value must be "00" for the call to count as
      // successful.
      String tcResp = prop.get("AFSRESPFLD");
      byte[] bdat = cr.getRawData();
      String msta;
      SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
      // Raw bytes take precedence, and the parser only builds the request from the mapped fields
      // when none were supplied.
      if (bdat == null)
      {
         bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
      }


      byte[] wsDspHdr = new byte[303];
      // The request must hold at least 303 + 381 = 684 bytes, or one of these copies throws.
      System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);

      //Pad the realDspHdr with spaces.
      byte[] realDspHdr = new byte[312];
      Arrays.fill(realDspHdr, (byte) 32);

      byte[] ebsHdr = new byte[381];
      System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

      int afsPos = wsDspHdr.length + ebsHdr.length;

      // The payload is everything after byte 684: a 900-byte request gives a 216-byte payload.
      byte[] afsDat = new byte[bdat.length - afsPos];
      System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

      //Place the wsDspHdr at offset 9 of the realDspHdr.
      System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);
      // Sized from the 312-byte header, which reformatWithAFSData fills in place and returns
      // unchanged in length.
      byte[] mqDat = new byte[realDspHdr.length + afsDat.length];

      // This runs after the first header is placed at offset 9, so metadata written over bytes 9
      // to 49 replaces those header bytes.
      realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);

      System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
      System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

      // Logs the full outgoing message before it is sent, so it is recorded even when the
      // connection fails.
      enqueueCommsLog(cr, true, "ASCII", mqDat);
      HTTPMessage resp = null;
      boolean isTimeout = false;
      String[] respDes = new String[3];
      HTTPClient hc = null;

      try
      {
         // Only the host has a default, and port and timeouts come from properties. A missing or
         // non-numeric value makes parseInt throw inside this try, so it is handled like a failed
         // call.
         hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
         hc.connect();
         HashMap<String, String> httpHeader = new HashMap<>();
         httpHeader.put("Content-Length", String.valueOf(mqDat.length));
         resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
      }
      catch (Exception ex)
      {
         resp = null;
         isTimeout = true;
         // The error text fills slot 0, and the loop fills slots 1 and 2 with the first two stack
         // frames.
         respDes[0] = ex.toString();
         StackTraceElement[] se = ex.getStackTrace();

         for (int i = 1, j = 0; i < respDes.length; i++, j++)
         {

            respDes[i] = se[j].toString();

         }
      }
      finally
      {
         // Closes the connection whether the exchange succeeded or threw.
         if (hc != null)
         {
            hc.close();
            hc = null;
         }
      }

      HashMap<String, String> respHash = new HashMap<>();
      // "/AA" is the success status and stays only if the reply parses with a "00" status, because
      // every other path overwrites it.
      msta = "/AA";
      // A reply shorter than the 312-byte header carries no payload and is handled as a failure.
      if (resp != null && resp.getData().length >= realDspHdr.length)
      {
         byte[] respDat = resp.getData();
         // The reply's first 312 bytes mirror the sent header and are dropped, and only the
         // payload after them is kept.
         afsDat = new byte[respDat.length - realDspHdr.length];
         System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
         enqueueCommsLog(cr, false, "ASCII", afsDat);

         // Rebuilds the original request layout around the new payload so the parser reads the
         // reply in the same format as the request.
         byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];

         System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
         System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
         System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);

         // Writes the ASCII text "/AA" into the first header before parsing.
         afsResp[89] = 47;
         afsResp[90] = 65;
         afsResp[91] = 65;

         respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();
         String respStatus = respHash.get(tcResp);
         // A missing status or any value other than "00", compared ignoring case, marks the reply
         // as failed.
         if (respStatus == null || !respStatus.equalsIgnoreCase("00"))
         {

            msta = ".DPC9998";
         }

      }
      else
      {
         // Set for any exception during connect or exchange, configuration errors included, not
         // just timeouts.
         if (isTimeout)
         {
            msta = ".DPC9992";
         }
         else
         {
            // Reached when a reply came back but was shorter than 312 bytes.
            msta = ".DPC9998";
         }
      }
      // With no parsed reply, the request fields are returned so the caller still gets its input
      // along with the status.
      if (respHash.size() == 0)
      {
         respHash.putAll(cr.getMappedData());
      }
      respHash.put("message/header/I13MSTA", msta);
      // These stay null when the exchange did not throw.
      respHash.put("message/header/E13RPDS1", respDes[0]);
      respHash.put("message/header/E13RPDS2", respDes[1]);
      respHash.put("message/header/E13RPDS3", respDes[2]);

      return new ServerEPJAVAResponse(respHash, false);

   }

   @Override
   public void shutdown() throws Exception
   {
      // Do nothing...
   }

   /**
    * Fills each metadata field in its own fixed-width buffer pre-filled with '0' or space,
    * right-aligns the value, then copies the buffers to fixed offsets in realDspHdr and returns
    * that same array. A value longer than its buffer keeps only its leftmost bytes. For example,
    * port "8080" in 5 space-filled bytes becomes " 8080", and journal sequence "123" in 9
    * zero-filled bytes becomes "000000123".
    */
   public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm)
   {

      SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
      SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
      SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
      // Date, time and milliseconds come from the request time, formatted in the default time
      // zone.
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

      // Each teller field is looked up first directly under the body and then under the abcsbill
      // sub-path.
      String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsbill/TLBSEQ_journalSeq");
      String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsbill/TLBID_tellerID");
      String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsbill/TLBTDT_transactionDate");

      byte[] sdateLog = sdfD.format(dt).getBytes();
      byte[] stimeLog = sdfT.format(dt).getBytes();
      byte[] stisLog = sdfTm.format(dt).getBytes();
      byte[] srmtIp = cr.getRemoteIp().getBytes();
      byte[] srmtPort = cr.getRemotePort().getBytes();
      byte[] sRefConn = cr.getReference().getBytes();
      byte[] sRefReq = cr.getCount().getBytes();
      byte[] sRefNod = cr.getNode().getBytes();
      // "AF0150" right-aligns in 10 bytes as four spaces plus the code, which is later split into
      // two 5-byte halves.
      byte[] strcd = "AF0150".getBytes();
      byte[] swebService = cr.getServiceName().getBytes();
      byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
      // A missing value becomes a single '0' or space, which padding then widens to the full
      // field.
      byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]
      {
         48
      };
      byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]
      {
         32
      };
      byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]
      {
         48
      };
      byte[] sservName = this.getInstanceName().getBytes();

      // Right-aligned in 3 space-filled bytes, this becomes " 60".
      byte[] safsRespCodePos = "60".getBytes();

      Arrays.fill(bdateLog, (byte) 48);
      Arrays.fill(btimeLog, (byte) 48);
      Arrays.fill(btisLog, (byte) 48);
      Arrays.fill(brmtIp, (byte) 32);
      Arrays.fill(brmtPort, (byte) 32);
      Arrays.fill(brefConn, (byte) 32);
      Arrays.fill(brefReq, (byte) 48);
      Arrays.fill(brefNod, (byte) 48);
      Arrays.fill(btrcd, (byte) 32);
      Arrays.fill(bwebService, (byte) 32);
      Arrays.fill(btoTime, (byte) 48);
      Arrays.fill(bhtSeq, (byte) 48);
      Arrays.fill(bhtTlid, (byte) 32);
      Arrays.fill(bhtBsdt, (byte) 48);
      Arrays.fill(bservName, (byte) 32);
      Arrays.fill(bAfsRespCodePos, (byte) 32);

      // Each copy length is the smaller of the value and buffer lengths, so no copy overruns.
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

      // Each left offset is the padding in front of the value, and values that are too long get an
      // offset of 0.
      int ddateLog = bdateLog.length - sdateLog.length;
      ddateLog = (ddateLog >= 0) ? ddateLog : 0;
      int dtimeLog = btimeLog.length - stimeLog.length;
      dtimeLog = (dtimeLog >= 0) ? dtimeLog : 0;
      int dtisLog = btisLog.length - stisLog.length;
      dtisLog = (dtisLog >= 0) ? dtisLog : 0;
      int drmtIp = brmtIp.length - srmtIp.length;
      drmtIp = (drmtIp >= 0) ? drmtIp : 0;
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

      System.arraycopy(sdateLog, 0, bdateLog, ddateLog, ldateLog);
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

      // Each field goes to a fixed offset in the 312-byte header, and these offsets must match
      // what the backend expects.
      System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
      System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
      System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
      // The remote IP fills bytes 0 to 44 and overwrites the start of the header copied in at
      // offset 9.
      System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
      System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
      System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
      System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
      System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
      // The two halves of the transaction code go to separate places: "    A" at offset 50 and
      // "F0150" at offset 304.
      System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
      System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
      System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
      System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
      System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
      System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
      System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
      System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
      System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);
      // Copy fixed-position fields from the AFS data into the header.
      System.arraycopy(afsDat, 25, realDspHdr, 286, 18);
      // The payload must be at least 117 bytes, since the last copy reads bytes 111 to 116, or
      // these copies throw.
      System.arraycopy(afsDat, 77, realDspHdr, 62, 10);
      System.arraycopy(afsDat, 87, realDspHdr, 209, 24);
      System.arraycopy(afsDat, 111, realDspHdr, 280, 6);

      // The same array that was passed in is returned, now filled in.
      return realDspHdr;
   }

}
