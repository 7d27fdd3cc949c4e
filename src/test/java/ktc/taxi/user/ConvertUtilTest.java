/*
 * Checks ConvertUtil against live replies from ApiServer and against hand-built inputs. XML
 * replies are read as one record or as records joined by commas, and binary records are decoded
 * column by column. It also covers little-endian number conversions and the turn-code and padding
 * helpers. The col and record helpers build the binary layout that ConvertData reads, so each test
 * controls every byte.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;

import org.junit.Test;

/** ConvertUtil's public calls, grouped by rule. */
public class ConvertUtilTest extends AppTestBase {
    private final ConvertUtil util = new ConvertUtil();

    @Test
    public void serverRepliesBecomeMapsSingleOrJoinedLists() throws Exception {
        // Registration order gives cwnums 1 and 2, as the owner check below confirms, and placeAt
        // uses those numbers directly.
        register("01011112222", "김기사", "기사");
        register("01033334444", "이기사", "기사");
        // Coordinates go out with ! in place of the decimal point and come back from GetCarPos
        // with a dot, as the poix check shows.
        placeAt("1", "126!98231", "37!56811", "서울특별시!중구");
        placeAt("2", "126!98011", "37!56711", "서울특별시!중구");

        HashMap owner = util.DownloadAPIData(api + "Login2/", "hp=01011112222,type=택시,level2=기사", "1", "OwnerInfo", "");
        assertEquals("1", owner.get("cwnum"));
        assertEquals("김기사", owner.get("name"));
        // Both taxis lie within 1000 of the query point, so each field joins their two values with
        // a comma in reply order.
        HashMap taxis = util.DownloadAPIData(api + "GetCarPos/", "poix=126!97796,poiy=37!56629,distance=1000,type=택시",
                "2", "ArrayOfTaxiPos", "TaxiPos");
        assertEquals("김기사,이기사", taxis.get("name"));
        assertEquals("126.98231,126.98011", taxis.get("poix"));

        // ParsingData reads a stream that is already open; %3D is an encoded = inside the path.
        HashMap version = util.ParsingData(new URL(api + "KtcApplicationVersion/code%3Dnew_taxi_user").openStream(),
                "1", "ApplicationVersion", "");
        assertEquals("1.0", version.get("versionName"));
        HashMap list = util.ParsingData(new URL(api + "GetMyClient/customer%3D2").openStream(), "2", "ArrayOfTaxiPos", "TaxiPos");
        assertEquals("이기사", list.get("name"));
        // An unknown call yields an empty map rather than an error.
        assertTrue(util.DownloadAPIData(api + "Nothing/", "a=b", "1", "Common", "").isEmpty());
    }

    @Test
    public void domParseStopsAtAChildWithoutTextAndDomParseArrJoinsRepeatedKeys() {
        // Parsing stops at the first child without text, so b ends the record and c is never read.
        // The newline text node between a and c stops it the same way.
        HashMap single = util.DomParse("<R><a>1</a><b/><c>3</c></R>", "R");
        assertEquals(1, single.size());
        assertEquals("1", single.get("a"));
        assertEquals(1, util.DomParse("<R><a>1</a>\n<c>3</c></R>", "R").size());

        HashMap list = util.DomParseArr("<L><I><n>a</n><v>1</v></I><I><n>b</n><v>2</v></I></L>", "L", "I");
        assertEquals("a,b", list.get("n"));
        assertEquals("1,2", list.get("v"));
        // The one-argument DomParseArr uses ArrayOfupmaxPOIData and upmaxPOIData as its fixed
        // element names.
        HashMap poi = util.DomParseArr("<ArrayOfupmaxPOIData><upmaxPOIData><x>1</x></upmaxPOIData>"
                + "<upmaxPOIData><x>2</x></upmaxPOIData></ArrayOfupmaxPOIData>");
        assertEquals("1,2", poi.get("x"));
    }

    /** A 10-byte column name, its value's length and the value. */
    private static byte[] col(String name, byte... value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each column is the name zero-padded to 10 bytes, then one length byte, then the value,
        // so a value must stay under 256 bytes.
        out.write(new ConvertUtil().StringToByte(name, 10));
        out.write(value.length);
        out.write(value);
        return out.toByteArray();
    }

    private static byte[] record(int args, int cols, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is eight zero bytes, then the record count and the column count per record,
        // one byte each.
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, (byte) args, (byte) cols});
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    @Test
    public void binaryRecordsDecodeByLengthAndEucKrAndStopAtShortBuffers() throws Exception {
        byte[] address = "서울시".getBytes("EUC-KR");
        // Each value is decoded by its length byte. 0xFF becomes -1 as a signed byte, 0x34 0x12
        // becomes 0x1234 = 4660, 42 0 0 0 becomes 42, and ADDRESS is read as EUC-KR text.
        HashMap one = util.ConvertData(record(1, 5, col("CNT", (byte) 0xFF), col("SHORT", (byte) 0x34, (byte) 0x12),
                col("INT", (byte) 42, (byte) 0, (byte) 0, (byte) 0), col("ADDRESS", address), col("NAME", "abc".getBytes())));
        assertEquals("-1", one.get("CNT"));
        assertEquals("4660", one.get("SHORT"));
        assertEquals("42", one.get("INT"));
        assertEquals("서울시", one.get("ADDRESS"));
        assertEquals("abc", one.get("NAME"));
        // With two records, ConvertData keeps only the last value of a repeated column.
        assertEquals("bbb", util.ConvertData(record(2, 1, col("NAME", "aaa".getBytes()), col("NAME", "bbb".getBytes()))).get("NAME"));

        // Nine bytes can't hold the 10-byte header, so nothing is decoded.
        assertTrue(util.ConvertData(new byte[9]).isEmpty());
        // A record count of -128 as a signed byte yields an empty map.
        assertTrue(util.ConvertData(record(-128, 1, col("NAME", "abc".getBytes()))).isEmpty());
        byte[] cut = record(1, 2, col("A", "xyz".getBytes()), col("B", "long".getBytes()));
        // Cutting two bytes off the last value keeps the first column and drops the incomplete one
        // instead of failing.
        HashMap partial = util.ConvertData(java.util.Arrays.copyOf(cut, cut.length - 2));
        assertEquals("xyz", partial.get("A"));
        assertEquals(1, partial.size());

        byte[] name = "홍길동".getBytes("EUC-KR");
        // ConvertDataArr expects one byte between records. With three records the first record's
        // value is left out of the joined result, while a lone record's value is returned as is.
        HashMap arr = util.ConvertDataArr(record(3, 1, col("USERNM", "7".getBytes()),
                new byte[] {1}, col("USERNM", name), new byte[] {1}, col("USERNM", "김씨네".getBytes("EUC-KR"))));
        assertEquals("홍길동,김씨네", arr.get("USERNM"));
        assertEquals("7", util.ConvertDataArr(record(1, 1, col("USERNM", "7".getBytes()))).get("USERNM"));
    }

    @Test
    public void numbersConvertToAndFromLittleEndianBytes() {
        // Every conversion puts the lowest byte first, and each pair round-trips, including
        // negative values and Long.MIN_VALUE + 5.
        assertArrayEquals(new byte[] {0x34, 0x12}, util.ShortToByte((short) 0x1234));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, util.IntToByte(1));
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, util.LongToByte(0x0102030405060708L));
        assertEquals((short) -2, util.ByteToShort(util.ShortToByte((short) -2)));
        assertEquals(-123456, util.ByteToInt(util.IntToByte(-123456)));
        assertEquals(Long.MIN_VALUE + 5, util.ByteToLong(util.LongToByte(Long.MIN_VALUE + 5)));
        // StringToByte pads with zeros to the given width; ByteToString reads the bytes back as
        // text.
        assertArrayEquals(new byte[] {'A', 'B', 0, 0}, util.StringToByte("AB", 4));
        assertEquals("AB", util.ByteToString(new byte[] {'A', 'B'}));
    }

    @Test
    public void infoCodeNamesTheTurnAndZeroPlusPadsOneDigit() {
        assertEquals("안내없음", util.InfoCode("0"));
        assertEquals("직진", util.InfoCode("28"));
        assertEquals("안내 없음", util.InfoCode("45"));
        // zeroPlus pads a single digit to two and leaves two digits unchanged.
        assertEquals("07", util.zeroPlus("7"));
        assertEquals("12", util.zeroPlus("12"));
    }
}
