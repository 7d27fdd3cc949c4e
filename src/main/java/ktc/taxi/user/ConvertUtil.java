/*
 * Turns server replies into string maps: XML fetched over HTTP or read from a stream is parsed
 * with DOM into tag-name-to-text maps, and a binary record buffer is decoded into
 * column-name-to-value maps. DownloadAPIData and ParsingData collect the text and pass it to
 * DomParse for a single element or DomParseArr for repeated ones, where a repeated key gathers
 * comma-joined values. ConvertData and ConvertDataArr walk a byte buffer with a running offset,
 * checked by fits before each read, and decode numbers with the little-endian ByteToShort/Int/Long
 * helpers. The ...ToByte helpers produce the matching little-endian bytes, and no method keeps
 * state between calls.
 */
package ktc.taxi.user;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConvertUtil {
	// 키값 , 인자둘값, 한개값인가 여러개값, root명칭, 위치 명칭
	public HashMap DownloadAPIData(String url,String params,String single, String root,String point) 
	{
		String ResultData = "";
		HashMap resultMap =new HashMap();
		StringBuilder ReXMLStr = new StringBuilder();
		HttpURLConnection MyConn = null;
		try 
		{
			// Only params is URL-encoded, so url must already end where the encoded query value
			// belongs.
			String RequestUrl = url + URLEncoder.encode(params, "UTF-8");
			URL MyUrl = new URL(RequestUrl);
			MyConn = (HttpURLConnection) MyUrl.openConnection();
			if (MyConn != null) 
			{
				MyConn.setConnectTimeout(10000);
				MyConn.setReadTimeout(10000);
				MyConn.setUseCaches(false);
				// getResponseCode sends the request; a status other than 200 leaves ReXMLStr
				// empty, so the parse below fails and an empty map is returned.
				if (MyConn.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(MyConn.getInputStream()));
					while (true)
					{
						String line = br.readLine();
						if (line == null) break;
						// Each line gets a newline back because readLine strips it; the XML parser
						// ignores the difference.
						ReXMLStr.append(line + "\n");
					}
					br.close();
				}
			}
		} 
		catch (Exception ex) {	}
		finally
		{
			// Also closes the reply's stream when reading it failed.
			if (MyConn != null) MyConn.disconnect();
		}
		// Any exception from the connection or the read was swallowed above, so this is either the
		// full body, a partial body or an empty string.
		ResultData = ReXMLStr.toString();
		// single equal to "1" means a single element read by DomParse; any other value, including
		// null, goes to DomParseArr with point as the repeated tag.
		if("1".equals(single))
		{
			// xml 값에서 키 밸류 집어넣어서 hashmap 객체 리턴
			resultMap = DomParse(ResultData, root);
		}
		else
		{
			// xml 값에서 키 밸류 집어넣어서 hashmap 객체 리턴
			resultMap = DomParseArr(ResultData, root, point);
		}
		return resultMap;
	}

	// 외부 엔티티를 읽지 않도록 DOCTYPE 선언을 막은 팩토리
	private DocumentBuilderFactory createFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// With this feature a document that contains a DOCTYPE fails to parse, and the
			// caller's catch turns that into an empty or partial map.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ex) {
			// 지원하지 않는 파서에서는 기본 설정을 쓴다
		}
		return factory;
	}
	
	//한개 요소값일때
	public HashMap DomParse(String xmlStr, String node)
	{
		HashMap nodeReMap =new HashMap();
		DocumentBuilderFactory dbFactoty = createFactory();
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactoty.newDocumentBuilder();
		Document doc =
		     dBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes("utf-8")));
		 
		// Only the first element with this tag is read; if none exists item(0) is null and the
		// exception leaves the map empty.
		Node root = doc.getElementsByTagName(node).item(0);
		NodeList nodelist = root.getChildNodes();
		int n = nodelist.getLength();
		
		 for ( int i = 0; i < n; i++)
		 {
			 // Each child's node name becomes the key and its first child's text the value. A
			 // child without a first child throws, and the entries gathered up to that point are
			 // returned.
			 nodeReMap.put(nodelist.item(i).getNodeName().toString(), nodelist.item(i).getFirstChild().getNodeValue().toString());
		 }
		} catch (Exception ex)
		{
			
		}
		return nodeReMap;
		
	}
	//여러개 요소값일때
		public HashMap DomParseArr(String xmlStr, String node, String point)
		{
			HashMap nodeReMap =new HashMap();
			DocumentBuilderFactory dbFactoty = createFactory();
			DocumentBuilder dBuilder;
			try {
				dBuilder = dbFactoty.newDocumentBuilder();
			Document doc =
			     dBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes("utf-8")));
			 
			 Node root = doc.getElementsByTagName(node).item(0);
			 // The loop bound is the number of child nodes of the root, and text nodes between
			 // elements count too. Once i passes the last point element, item(i) is null and the
			 // exception ends the loop, keeping what was merged so far.
			 int items=root.getChildNodes().getLength();
			 
			 for (int i = 0; i < items; i++)
			 {
				 //xml에서 point 태그 i번째 항목의 자식들을 읽는다.
				 NodeList nList=doc.getElementsByTagName(point).item(i).getChildNodes();
				 int itemCnt=nList.getLength();
				 
				 for(int j = 0;j<itemCnt;j++)
				 {
					 String key= nList.item(j).getNodeName().toString();
					 String value=nList.item(j).getFirstChild().getNodeValue().toString();
					 // Values for a key that repeats across point elements are joined in document
					 // order. For example, <name>A</name> in the first item and <name>B</name> in
					 // the second give name = "A,B".
					 if(nodeReMap.containsKey(key))
					 {
						 //덮어씌워서 기존값에 추가한다.
						 String findValue =nodeReMap.get(key).toString();
						 nodeReMap.remove(key);
						 nodeReMap.put(key, findValue + ","+value);
					 }
					 else
					 {
						 nodeReMap.put(key, value);
					 }
				 }
			 }
			} catch (Exception ex)
			{
				
			}
			return nodeReMap;
		}
		
		public HashMap DomParseArr(String xmlStr)
		{
			HashMap nodeReMap =new HashMap();
			DocumentBuilderFactory dbFactoty = createFactory();
			DocumentBuilder dBuilder;
			try 
			{
				dBuilder = dbFactoty.newDocumentBuilder();
				Document doc = dBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes("utf-8")));
			 
				// This works like the three-argument DomParseArr with the root tag
				// ArrayOfupmaxPOIData and the repeated tag upmaxPOIData fixed.
				int items=doc.getElementsByTagName("ArrayOfupmaxPOIData").item(0).getChildNodes().getLength();
			 
			for (int i = 0; i < items; i++)
			 {
				 //xml에서 upmaxPOIData 태그 i번째 항목의 자식들을 읽는다.
				 NodeList nList=doc.getElementsByTagName("upmaxPOIData").item(i).getChildNodes();
				 int itemCnt=nList.getLength();
				 
				 for(int j = 0;j<itemCnt;j++)
				 {
					 String key= nList.item(j).getNodeName().toString();
					 String value=nList.item(j).getFirstChild().getNodeValue().toString();
					 if(nodeReMap.containsKey(key))
					 {
						 //덮어씌워서 기존값에 추가한다.
						 String findValue =nodeReMap.get(key).toString();
						 nodeReMap.remove(key);
						 nodeReMap.put(key, findValue + ","+value);
					 }
					 else
					 {
						 nodeReMap.put(key, value);
					 }
				 }
			 }
			} catch (Exception ex)
			{
				
			}
			return nodeReMap;
		}
		
	public HashMap ConvertData(byte[] buff)
	{
		HashMap ReMap =new HashMap();
		// A fresh instance behaves the same as this one because the helpers keep no fields.
		ConvertUtil util = new ConvertUtil();
		int bytecnt = 10;// body 시작 최초 ptr
		int ArgCnt = 0;//전체 Argument 개수
		int ColCnt = 0;//컬럼 개수
		String Value=null;//값 임시 저장변수
		String ColName = "";  //컬럼 ID 임시 저장변수
		
		// A buffer with fewer than 10 bytes has no header and yields an empty map. The body starts
		// at offset 10, after the header that holds the argument count at index 8 and the column
		// count at index 9.
		if (buff == null || buff.length < 10) return ReMap;
		// Bytes are signed in Java, so a count byte of 0x80 or above reads as negative and its
		// loop does not run.
		ArgCnt = buff[8];
		ColCnt = buff[9];
		//Argument Cnt 만큼만 추출
		for (int i = 0; i < ArgCnt; i++)
		{	
		    //Column Cnt 만큼만 추출
		    for (int j = 0; j < ColCnt; j++)
		    {
		        // Each column needs 11 bytes before its value: a 10-byte space-padded name and a
		        // 1-byte value length.
		        if (!fits(buff, bytecnt, 11)) return ReMap;
		        //ColName Parsing
		        byte[] tmptext = new byte[10];
		        for(int k = 0;k<10;k++)
		        {
		        	tmptext[k] = buff[bytecnt + k];//임시로 컬럼 ID부분만 담는다
		        }
		        ColName = util.ByteToString(tmptext).trim();
		        bytecnt = bytecnt + 10;//Column ID 길이기 때문에 10 +
		        //Column Parsing
		        tmptext =new byte[1];
		        tmptext[0]= buff[bytecnt];
		        int cnt = (int)tmptext[0];//값 길이를 받아온다.(가변)
		        bytecnt = bytecnt + 1;
		        // A length byte of 0x80 or above is negative and fits rejects it. Each early
		        // return hands back the columns decoded so far.
		        if (!fits(buff, bytecnt, cnt)) return ReMap;
		        
		        byte[] tmpvalue = new byte[cnt];  //값 Parsing
		        
		        for(int k = 0;k<cnt;k++)
		        {
		        	tmpvalue[k] = buff[bytecnt + k];
		        }
		        
		        //컬럼 count가 1 , 2. 4. 8 일 때 알맞게 변환 후 Value 저장
		        if(cnt == 1)
		        {
		        	Value = Integer.toString(tmpvalue[0]);
		        }
		        else if(cnt == 2)
		        {
		        	Value = Short.toString(util.ByteToShort(tmpvalue));
		        }
		        else if(cnt == 4)
		        {
		        	Value = Integer.toString(util.ByteToInt(tmpvalue));
		        }
		        else if(cnt == 8)
		        {
		        	Value = Long.toString(util.ByteToLong(tmpvalue));
		        }
		        else
		        {
		        	// ADDRESS text is decoded as EUC-KR; other text uses the platform default
		        	// charset through ByteToString.
		        	if(ColName.equals("ADDRESS"))
		        	{
		        		try {
		        			Value = new String(tmpvalue, "EUC-KR");
		        		} catch (UnsupportedEncodingException e) {
		        			e.printStackTrace();
		        		}
		        	}
		        	else
		        	{
		        		Value = util.ByteToString(tmpvalue);
		        	}
		        	
		        }
		        bytecnt = bytecnt + cnt;
		        tmptext = null;
		        tmpvalue = null;
		        
		        // Column names repeated in later arguments overwrite earlier values, so the map
		        // keeps the last argument's values.
		        ReMap.put(ColName, Value);
		    }
		   
		}
		return ReMap;
	}

	/**
	 * Decodes a buffer whose first record uses the header's column count, while each later record
	 * carries its own column-count byte. Later records join their values into comma-separated
	 * lists per column.
	 */
	public HashMap ConvertDataArr(byte[] buff)
	{
		HashMap ReMap =new HashMap();
		ConvertUtil util = new ConvertUtil();
		int bytecnt = 10;// body 시작 최초 ptr
		int ArgCnt = 0;//전체 Argument 개수
		int ColCnt = 0;//컬럼 개수
		String Value=null;//값 임시 저장변수
		String ColName = "";  //컬럼 ID 임시 저장변수
		
		if (buff == null || buff.length < 10) return ReMap;
		ArgCnt = buff[8];
		ColCnt = buff[9];
		//Argument Cnt 만큼만 추출
		for (int i = 0; i < ArgCnt; i++)
		{	
		    //Column Cnt 만큼만 추출
			if(i == 0)
			{
				for (int j = 0; j < ColCnt; j++)
			    {
			        if (!fits(buff, bytecnt, 11)) return ReMap;
			        //ColName Parsing
			        byte[] tmptext = new byte[10];
			        for(int k = 0;k<10;k++)
			        {
			        	tmptext[k] = buff[bytecnt + k];//임시로 컬럼 ID부분만 담는다
			        }
			        ColName = util.ByteToString(tmptext).trim();
			        bytecnt = bytecnt + 10;//Column ID 길이기 때문에 10 +
			        //Column Parsing
			        tmptext =new byte[1];
			        tmptext[0]= buff[bytecnt];
			        int cnt = (int)tmptext[0];//값 길이를 받아온다.(가변)
			        bytecnt = bytecnt + 1;
			        if (!fits(buff, bytecnt, cnt)) return ReMap;
			        
			        byte[] tmpvalue = new byte[cnt];  //값 Parsing
			        
			        for(int k = 0;k<cnt;k++)
			        {
			        	tmpvalue[k] = buff[bytecnt + k];
			        }
			    
			        
			        // Unlike ConvertData, this branch has no 1-byte numeric case, so a 1-byte
			        // value is kept as text.
			        if(cnt == 2)
			        {
			        	Value = Short.toString(util.ByteToShort(tmpvalue));
			        }
			        
			        else if(cnt == 4)
			        {
			        	Value = Integer.toString(util.ByteToInt(tmpvalue));
			        }
			        
			        else if(cnt == 8)
			        {
			        	Value = Long.toString(util.ByteToLong(tmpvalue));
			        }
			        else
			        {
			        	Value = util.ByteToString(tmpvalue);
			        }
			        
			        bytecnt = bytecnt + cnt;
			        tmptext = null;
			        tmpvalue = null;
			        
			        ReMap.put(ColName, Value);
			    }
			}
			else if(i > 0)
			{
				// 반복 조건은 매번 현재 위치의 바이트를 다시 읽는다
				for (int j = 0; bytecnt < buff.length && j < buff[bytecnt]; j++)
			    {
					// On the first column of each later record the offset steps past that record's
					// count byte before the name is read.
					if(j == 0)
					{
						bytecnt=bytecnt+1;
					}
					if (!fits(buff, bytecnt, 11)) return ReMap;
					
			        //ColName Parsing
			        byte[] tmptext = new byte[10];
			        for(int k = 0;k<10;k++)
			        {
			        	tmptext[k] = buff[bytecnt + k];//임시로 컬럼 ID부분만 담는다
			        }
			        ColName = util.ByteToString(tmptext).trim();
			        bytecnt = bytecnt + 10;//Column ID 길이기 때문에 10 +
			        //Column Parsing
			        tmptext =new byte[1];
			        tmptext[0]= buff[bytecnt];
			        int cntValue = (int)tmptext[0];//값 길이를 받아온다.(가변)
			        bytecnt = bytecnt + 1;
			        if (!fits(buff, bytecnt, cntValue)) return ReMap;
			        
			        byte[] tmpvalue = new byte[cntValue];  //값 Parsing
			        
			        for(int k = 0;k<cntValue;k++)
			        {
			        	tmpvalue[k] = buff[bytecnt + k];
			        }
			    
			        
			        if(cntValue == 2)
			        {
			        	Value = Short.toString(util.ByteToShort(tmpvalue));
			        }
			        
			        else if(cntValue == 4)
			        {
			        	Value = Integer.toString(util.ByteToInt(tmpvalue));
			        }
			        
			        else if(cntValue == 8)
			        {
			        	Value = Long.toString(util.ByteToLong(tmpvalue));
			        }
			        else
			        {
			        	// USERNM text is decoded as EUC-KR in later records; the first record
			        	// decodes every text value with the default charset.
			        	if(ColName.equals("USERNM"))
			        	{
			        		try {
			        			Value = new String(tmpvalue, "EUC-KR");
			        		} catch (UnsupportedEncodingException e) {
			        			e.printStackTrace();
			        		}
			        	}
			        	else
			        	{
			        		Value = util.ByteToString(tmpvalue);
			        	}
			        	
			        }
			        bytecnt = bytecnt + cntValue;
			        tmptext = null;
			        tmpvalue = null;
			        // The second record replaces whatever the first record stored under the same
			        // name. Each record after that appends with a comma, so three later records
			        // holding a, b and c end as "a,b,c".
			        if(i==1)
			        {
			        	ReMap.put(ColName, Value);
			        }
			        else if(i>1)
			        {
			        	Value = ReMap.get(ColName)+"," + Value;
			        	ReMap.remove(ColName);
			        	ReMap.put(ColName, Value);
			        }
			    }
			}
		    
		   
		}
		return ReMap;
	}
	
    private static boolean fits(byte[] buff, int offset, int len)
    {
	   // Written as offset <= length - len so that a large len cannot overflow an addition. For
	   // example, length 20, offset 10 and len 11 fails because 10 > 9.
	   return offset >= 0 && len >= 0 && offset <= buff.length - len;
    }

    /**
     * STRING TO BYTE
     */
    
    public byte[] StringToByte(String strInput, int nByteSize)
    {
	   byte[] byReturn = null;
	   
	   // The result always has nByteSize bytes. Shorter text leaves trailing zero bytes, for
	   // example "AB" with size 4 gives 0x41 0x42 0 0, and longer text makes put throw
	   // BufferOverflowException.
	   ByteBuffer byteBuffer = ByteBuffer.allocate(nByteSize);
	   byte[] byBuffer = strInput.getBytes();
	   byteBuffer.put(byBuffer);
	   byReturn = byteBuffer.array();
	   return byReturn;
    }
    /**
     * SHORT TO BYTE
     */
    public byte[] ShortToByte(short srtInput)
    {
	   byte[] byBigEndian;
	   byte[] byLittleEndian = null;
	   ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	   byteBuffer.putShort(srtInput);
	   // Changing the order after putShort does not reorder bytes already written, so the array
	   // still holds big-endian bytes, and the swap below makes them little-endian. For example,
	   // 0x1234 becomes 0x34 0x12.
	   byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	   byBigEndian = byteBuffer.array();
	   
	   byLittleEndian = new byte[2];
	   byLittleEndian[0] = byBigEndian[1];
	   byLittleEndian[1] = byBigEndian[0];
	   
	   return byLittleEndian;
    }
    /**
     * INT TO BYTE
     */
    public byte[] IntToByte(int intInput)
    {
	   byte[] byBigEndian;
	   byte[] byLittleEndian = null;
	   ByteBuffer byteBuffer = ByteBuffer.allocate(4);
	   byteBuffer.putInt(intInput);
	   // As in ShortToByte, the bytes are written big-endian and reversed by hand. For example, 1
	   // becomes 01 00 00 00.
	   byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	   byBigEndian = byteBuffer.array();
	   
	   byLittleEndian = new byte[4];
	   byLittleEndian[0] = byBigEndian[3];
	   byLittleEndian[1] = byBigEndian[2];
	   byLittleEndian[2] = byBigEndian[1];
	   byLittleEndian[3] = byBigEndian[0];
	   
	   return byLittleEndian;
    }
    
    /**
     * LONG TO BYTE
     */
    
    public byte[] LongToByte(long longInput)
    {
	   byte[] byBigEndian;
	   byte[] byLittleEndian = null;
	   ByteBuffer byteBuffer = ByteBuffer.allocate(8);
	   byteBuffer.putLong(longInput);
	   // The reversal below turns the big-endian bytes into little-endian order over all eight
	   // bytes.
	   byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	   byBigEndian = byteBuffer.array();
	   
	   byLittleEndian = new byte[8];
	   byLittleEndian[0] = byBigEndian[7];
	   byLittleEndian[1] = byBigEndian[6];
	   byLittleEndian[2] = byBigEndian[5];
	   byLittleEndian[3] = byBigEndian[4];
	   byLittleEndian[4] = byBigEndian[3];
	   byLittleEndian[5] = byBigEndian[2];
	   byLittleEndian[6] = byBigEndian[1];
	   byLittleEndian[7] = byBigEndian[0];
	   
	   return byLittleEndian;
    }
    
    
    
    /**
     * BYTE TO STRING
     */
    public String ByteToString(byte[] byInput)
    {
	   // Decodes with the platform default charset; trailing spaces and zero bytes are kept, so
	   // callers trim where needed.
	   return new String(byInput, 0, byInput.length);
    }
    
    /**
     * BYTE TO SHORT
     */
    public short ByteToShort(byte[] byInput)
    {
	   byte[] byTemp = new byte[2];
	   // The input is read as little-endian by reversing it into big-endian order. It must hold at
	   // least 2 bytes, and bytes past the second are ignored.
	   byTemp[0] = byInput[1];
	   byTemp[1] = byInput[0];
	   
	   short srtReturn;
	   ByteBuffer byteBuffer = ByteBuffer.wrap(byTemp);
	   byteBuffer.order(ByteOrder.BIG_ENDIAN);
	   srtReturn = byteBuffer.getShort();
	   return srtReturn;
    }
    /**
     * BYTE TO INT
     */
    public int ByteToInt(byte[] byInput)
    {
	   byte[] byTemp = new byte[4];
	   // Reads four little-endian bytes, the inverse of IntToByte. For example, 01 00 00 00 gives
	   // 1.
	   byTemp[0] = byInput[3];
	   byTemp[1] = byInput[2];
	   byTemp[2] = byInput[1];
	   byTemp[3] = byInput[0];
	   
	   int intReturn;
	   ByteBuffer byteBuffer = ByteBuffer.wrap(byTemp);
	   byteBuffer.order(ByteOrder.BIG_ENDIAN);
	   intReturn = byteBuffer.getInt();
	   return intReturn;
    }
    /**
     * BYTE TO LONG
     */
    public long ByteToLong(byte[] byInput)
    {
	   byte[] byTemp = new byte[8];
	   // Needs at least 8 bytes and reads them little-endian, the inverse of LongToByte.
	   byTemp[0] = byInput[7];
	   byTemp[1] = byInput[6];
	   byTemp[2] = byInput[5];
	   byTemp[3] = byInput[4];
	   byTemp[4] = byInput[3];
	   byTemp[5] = byInput[2];
	   byTemp[6] = byInput[1];
	   byTemp[7] = byInput[0];
	   
	   long lngReturn;
	   ByteBuffer byteBuffer = ByteBuffer.wrap(byTemp);
	   byteBuffer.order(ByteOrder.BIG_ENDIAN);
	   lngReturn = byteBuffer.getLong();
	   
	   return lngReturn;
    }
   
    
    /**
     * CONVERT INFO CODE TO STRING
     */
    public String InfoCode(String strInfo)
    {
	   String strInfoCode = "";
	   // Integer.parseInt throws NumberFormatException for text that is not a number. Codes 0 to
	   // 44 map to Korean guidance text, several codes share the same text, and any other number
	   // falls to the default.
	   switch(Integer.parseInt(strInfo))
	   {
	   case 0:
		  strInfoCode = "안내없음";
		  break;
	   case 1:
		  strInfoCode = "직진";
		  break;
	   case 2:
		  strInfoCode = "직진";
		  break;
	   case 3:
		  strInfoCode = "2시방향";
		  break;
	   case 4:
		  strInfoCode = "우회전";
		  break;
	   case 5:
		  strInfoCode = "4시방향";
		  break;
	   case 6:
		  strInfoCode = "8시방향";
		  break;
	   case 7:
		  strInfoCode = "좌회전";
		  break;
	   case 8:
		  strInfoCode = "10시방향";
		  break;
	   case 9:
		  strInfoCode = "U턴";
		  break;
	   case 10:
		  strInfoCode = "고가도로 진입";
		  break;
	   case 11:
		  strInfoCode = "고가도로 옆길";
		  break;
	   case 12:
		  strInfoCode = "지하차도 진입";
		  break;
	   case 13:
		  strInfoCode = "지하차도 옆길";
		  break;
	   case 14:
		  strInfoCode = "삼거리/분기점 좌측";
		  break;
	   case 15:
		  strInfoCode = "삼거리/분기점 우측";
		  break;
	   case 16:
		  strInfoCode = "직진방향 고속도로 진입";
		  break;
	   case 17:
		  strInfoCode = "직진방향 도시고속도로 진입";
		  break;
	   case 18:
		  strInfoCode = "오른쪽방향 고속도로 진입";
		  break;
	   case 19:
		  strInfoCode = "오른쪽방향 도시고속도로 진입";
		  break;
	   case 20:
		  strInfoCode = "왼쪽방향 고속도로 진입";
		  break;
	   case 21:
		  strInfoCode = "왼쪽방향 도시고속도로 진입";
		  break;
	   case 22:
		  strInfoCode = "오른쪽방향 출구";
		  break;
	   case 23:
		  strInfoCode = "왼쪽방향 출구";
		  break;
	   case 24:
		  strInfoCode = "분기점에서 직진";
		  break;
	   case 25:
		  strInfoCode = "분기점에서 왼쪽";
		  break;
	   case 26:
		  strInfoCode = "분기점에서 오른쪽";
		  break;
	   case 27:
		  strInfoCode = "교차로내";
		  break;
	   case 28:
		  strInfoCode = "직진";
		  break;
	   case 29:
		  strInfoCode = "전방 톨게이트";
		  break;
	   case 30:
		  strInfoCode = "전방 터널";
		  break;
	   case 31:
		  strInfoCode = "로터리 진입";
		  break;
	   case 32:
		  strInfoCode = "로터리 출구";
		  break;
	   case 33:
		  strInfoCode = "로터리 1시방향";
		  break;
	   case 34:
		  strInfoCode = "로터리 2시방향";
		  break;
	   case 35:
		  strInfoCode = "로터리 3시방향";
		  break;
	   case 36:
		  strInfoCode = "로터리 4시방향";
		  break;
	   case 37:
		  strInfoCode = "로터리 5시방향";
		  break;
	   case 38:
		  strInfoCode = "로터리 6시방향";
		  break;
	   case 39:
		  strInfoCode = "로터리 7시방향";
		  break;
	   case 40:
		  strInfoCode = "로터리 8시방향";
		  break;
	   case 41:
		  strInfoCode = "로터리 9시방향";
		  break;
	   case 42:
		  strInfoCode = "로터리 10시방향";
		  break;
	   case 43:
		  strInfoCode = "로터리 11시방향";
		  break;
	   case 44:
		  strInfoCode = "로터리 12시방향";
		  break;
	   default:
			 strInfoCode = "안내 없음";
		  break;
	   }
	   
	   return strInfoCode;
    }
  
    /*
     * INT 자릿수 맞춤용
     */
    public String zeroPlus(String time)
    {
		// Pads only single-character strings: "7" becomes "07", while "12" and "" are returned
		// unchanged.
		if(time.length() == 1)
		{
		    time = "0" + time;
		}
		return time;
    }
    // 입력 스트림을 읽어 파싱해주기 위한 함수.
	public HashMap ParsingData(InputStream input, String single, String root,String point) 
	{
		// Stays null if reading the stream throws, whereas a parse failure inside DomParse or
		// DomParseArr still returns an empty or partial map.
		HashMap resultMap =null;
		try 
		{
			StringBuilder ReXMLStr = new StringBuilder();
			
					BufferedReader br = new BufferedReader(new InputStreamReader(input));
					while (true)
					{
						String line = br.readLine();
						if (line == null) break;
						ReXMLStr.append(line + "\n");
					}
					// The reader is closed only when the read finishes normally; closing it also
					// closes the caller's stream.
					br.close();
					if("1".equals(single))
					{
						// xml 값에서 키 밸류 집어넣어서 hashmap 객체 리턴
						resultMap = DomParse(ReXMLStr.toString(), root);
					}
					else
					{
						// xml 값에서 키 밸류 집어넣어서 hashmap 객체 리턴
						resultMap = DomParseArr(ReXMLStr.toString(), root, point);
					}
					
		} catch(Exception ex){};			
		return resultMap;
}

};
