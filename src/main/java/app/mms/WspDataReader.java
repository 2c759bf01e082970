/*
 * Decodes fields from a byte buffer inherited from TlvReader, moving position toward limit and
 * recording trouble in errorCode. Code 1 means a read ran past limit, 2 means a field had an
 * unexpected form and was skipped, and 3 means decoding cannot continue and position has been
 * moved to limit. After each field, checkSkipState logs the bytes the field consumed since
 * markPos, moves markPos on, clears code 2 so decoding resumes, and sets failed on code 3.
 * resetBuffer starts a new buffer, and resetEncodingState must supply the clock before relative
 * time values are read. Helpers gather indexed entries into a descending PairInfo array and
 * addresses into a comma-separated list.
 */
package app.mms;

import app.http.TlvReader;
import device.Clock;
import app.events.NumberConverter;
import app.logging.DebugLog;
import media.format.MimeTypes;
import app.mms.ResponseTypes.PairInfo;
import device.ValueHolder;

public class WspDataReader extends TlvReader {
   private final int protocolVersion = 2;

   /**
    * Clock used by offsetValue to turn relative seconds into absolute time; null until
    * resetEncodingState runs.
    */
   protected Clock decoderState = null;

   /**
    * Set only by checkSkipState on code 3 or by setFailed; cleared by resetBuffer and
    * resetEncodingState.
    */
   protected boolean failed = false;

   /**
    * Start of the field being decoded; dumpHexLog logs the bytes from here up to position.
    */
   protected int markPos = 0;

   public boolean isFailed() {
      return this.failed;
   }

   public WspDataReader()

   {
   }

   /**
    * Logs the current field as hex, 12 bytes per line, cutting at nMaxTooBigLen bytes and ending
    * the last line with "..." when cut. Type 1 logs as an error and type 2 as a warning. Example:
    * 70 bytes with a cap of 60 give five lines of 12, the fifth ending in "...". The field must
    * have consumed at least one byte.
    */
   protected void dumpHexLog(int nMaxTooBigLen, int nMsgType) {
      int chunkLen;
      int logLine;
      DebugLog.assertCondition(this.position <= this.limit);
      int index = this.markPos;
      
      int len = this.position - index;
      if (nMsgType > 2) {
         return; // type 3 data is never dumped
      }
      
      boolean tooBig = false;

      if (nMsgType <= 2)
      {
         DebugLog.assertCondition(len != 0);
         if (len > nMaxTooBigLen) {
            tooBig = true;
            len = nMaxTooBigLen;
         }

         // Log the data in lines of at most 12 bytes
         while (len > 0) {
            StringBuilder hexBuffer = new StringBuilder(64);
            chunkLen = (len > 12) ? 12 : len;
            for (logLine = 0; logLine < chunkLen; logLine++) {
               hexBuffer.append(String.format("%02x ",
                     buffer[index] & 0xff));
               index++;
            }

            len -= chunkLen;

            // If the data was cut, mark the end of the last line.
            if ((tooBig) && (len == 0)) {
               hexBuffer.append("...");
            }

            switch (nMsgType) {
            case 1:
               DebugLog.logError(33, hexBuffer.toString());
               break;
            case 2:
               DebugLog.logWarn(33, hexBuffer.toString());
               break;
            case 3:
               DebugLog.logDebug(33, hexBuffer.toString());
               break;
            }
         }
      }

   }

   public boolean hasMarkedData() {
      return this.markPos < this.position;
   }

   public int readMpLength() {
      return readUintv();
   }

   public int readLengthOctet() {
      return readLength();
   }

   public int readMpHeaderLength() {
      int length = this.readMpLength();
      // A zero length is fatal only when no earlier error is pending; an error set by the length
      // read itself is left as it is.
      if ((length == 0) && (this.errorCode == 0)) 
      {
         DebugLog.logError(33,"CM+MMD 0 mp h-len");
         this.position = this.limit;
         this.errorCode = 3;
      }
      return length;
   }

   public int readDataLength() {
      int length = this.readMpLength();
      if ((length == 0) && (this.errorCode == 0)) 
      {
         DebugLog.logError(33,"CM+MMD 0 mp d-len");
         this.position = this.limit;
         this.errorCode = 3;
      }
      return length;
   }

   /**
    * Returns -1 whenever errorCode is non-zero after the read, including an error left over from
    * an earlier field.
    */
   public int readLengthOrError() {
      int length = this.readMpLength();
      if (this.errorCode != 0) {
         length = -1;
      }
      return length;
   }

   public void setFailed(boolean failValue) {
      this.failed = failValue;
   }

   /**
    * A byte with its high bit set is consumed and returned (0x80 to 0xff). Any other byte starts
    * text, which is skipped and reported as 0x80. At the end of data the method returns 0 with
    * code 1. Example: 0x83 returns 0x83, while the text "ab" is skipped and gives 0x80.
    */
   public int readTokenByte() {
      int nTokenVal = 0;

      if (this.position >= this.limit) {
         this.errorCode = 1;
      }
      else if ((this.peekUnsigned() & 0x80) != 0) 
      {
         nTokenVal = this.buffer[this.position++] & 0xff; // fetch token value
      }
      else 
      {
         skipTextField(); // if short string, skip it
         if (this.errorCode == 0) {
            nTokenVal = 0x80; // if successfully skipped a short string, return
                              // 0x80
         }
      }
      return nTokenVal;
   }

   /**
    * Reads a length octet, then an int stored in parValInteger, then a string value. A zero length
    * is fatal, and a length reaching past limit jumps to limit with code 1. The length serves only
    * the bounds check; the inner reads decide how far position moves.
    */
   protected String readStringWithLength(ValueHolder<Integer> parValInteger) {
      String value = null;
      int lenBase = this.readLengthOctet();
      if (lenBase == 0) {
         if (this.errorCode == 0) 
         {
            this.position = this.limit;
            this.errorCode = 3;
         }
      }
      else if ((this.position + lenBase) > this.limit) 
      {
         this.position = this.limit;
         this.errorCode = 1;
      }
      else 
      {
         parValInteger.value = this.readInt();
         if (this.errorCode == 0) {
            value = this.readStringValue();
         }
      }
      return value;
   }

   /**
    * Same layout as readStringWithLength, with an integer after the int.
    */
   protected int readIntWithLength(ValueHolder<Integer> parValInteger) {
      int value = 0;
      int lenBase = this.readLengthOctet();
      if (lenBase == 0) {
         if (this.errorCode == 0) {
            this.position = this.limit;
            this.errorCode = 3;
         }
      }
      else if ((this.position + lenBase) > this.limit) 
      {
         this.position = this.limit;
         this.errorCode = 1;
      }
      else {
         parValInteger.value = this.readInt();
         if (this.errorCode == 0) {
            value = this.readIntegerValue();
         }
      }
      return value;
   }

   /**
    * Adds the clock's current seconds and narrows the sum to int; returns 0 when an error is
    * pending.
    */
   protected int offsetValue(int parValue) {
      if (this.errorCode == 0) {
         parValue = (int)(this.decoderState.getCurrentTimeSeconds() + parValue);
      }
      else {
         parValue = 0;
      }
      return parValue;
   }

   /**
    * After the length octet, token 0x80 marks an absolute integer and 0x81 one relative to now.
    * Any other token skips the rest of the field: the token byte is already consumed, so position
    * moves lengthBase - 1 further. Example: length 5 with token 0x82 skips 4 more bytes and sets
    * code 2.
    */
   public int readIntValue() {
      int value = 0;

      int lengthBase = this.readLengthOctet();
      if (lengthBase == 0) {
         if (this.errorCode == 0) {
            this.position = this.limit;
            this.errorCode = 3;
         }
      }
      else if ((this.position + lengthBase) > this.limit) 
      {
         this.position = this.limit;
         this.errorCode = 1;
      }
      else {
         int token = readTokenValue();
         switch (token) {
            case 0x80:
               value = this.readIntegerValue();
               break;
            case 0x81:
               value = offsetValue(this.readIntegerValue());
               break;
            default:
               DebugLog.assertCondition(this.errorCode != 1);
               this.position += (lengthBase - 1);
               this.errorCode = 2;
               break;
         }
      }
      return value;
   }

   public int readUnsignedByte() {
      int val = 0;
      if (this.position >= this.limit) {
         this.errorCode = 1;
      }
      else {
         val = (int)(this.buffer[this.position++] & 0xff);
      }
      return val;
   }

   public boolean hasRemaining() {
      if (this.position < this.limit) {
         return true;
      }
      return false;
   }

   public void skipRemainder() {
      skipValue();
   }

   public int readCharsetCode() {
      return NumberConverter.parseInt(this.readString(), true);
   }

   public int readIntegerValue() {
      return readLong();
   }

   /**
    * nFldEnd is the field length counted from position, clipped so that the jump target never
    * passes limit. A first byte of 31 or less starts a value-length form, 32 to 127 starts text,
    * and 128 or more is a single token. Accepted tokens become fixed codes and text becomes a MIME
    * code; the remaining cases return -1 with code 2, each after jumping to the field end.
    */
   public int readTokenOrKnownId(int nFldEnd) {
      int nTokVal = 0;

      DebugLog.assertCondition(nFldEnd != 0);

      if (this.position >= this.limit) {
         this.errorCode = 1;
      }
      else {
         int nMyFldEnd = this.position + nFldEnd;
         if (nFldEnd > this.limit - this.position) {
            nMyFldEnd = this.limit;
         }
         if (this.peekUnsigned() <= 31) 
         {
            int nLenBase = this.readLengthOctet();
            if (nLenBase == 0) {
               if (this.errorCode == 0) {
                  nTokVal = -1; // special flag because we didn't skip
               }
               return nTokVal;
            }
            else if ((this.position + nLenBase) > this.limit) {
               this.position = this.limit;
               this.errorCode = 1;
            }
            else {
               nTokVal = readTokenValue();
               switch (nTokVal) {
                  // The value-length form accepts both 168 and 131, while the single-token form
                  // below accepts only 131.
                  case 168:
                     nTokVal = 524290;
                     this.position = nMyFldEnd;
                     break;
                  case 131:
                     nTokVal = 524289;
                     this.position = nMyFldEnd;
                     break;
                  default:
                     DebugLog.assertCondition(this.errorCode != 1);
                     this.position = nMyFldEnd;
                     this.errorCode = 2;
                     nTokVal = -1; // special flag because we didn't skip
                     break;
               }
            }
         }
         else 
         {
            if (this.peekUnsigned() < 128) {
               int eos = textLength();
               // Empty text returns 0 without moving position; otherwise the eos - 1 bytes at
               // position form the content-type string.
               if (eos == 0) {
                  return 0;
               }
               String contentType = new String(buffer, position, eos - 1);
               nTokVal = MimeTypes.toMimeCode(contentType);
               this.position = nMyFldEnd;
            }
            else {
               nTokVal = readTokenValue();
               if (nTokVal == 131)
               {
                  nTokVal = 524289;
                  this.position = nMyFldEnd;
               }
               else {
                  DebugLog.assertCondition(this.errorCode == 0);
                  this.position = nMyFldEnd;
                  this.errorCode = 2;
                  nTokVal = -1; // special flag because we didn't skip
               }
            }
         }

      }
      return nTokVal;
   }

   /**
    * Consumes one byte even when it is rejected, which is why callers skipping a field add only
    * length - 1. A byte without the high bit gives 0 and code 2.
    */
   public int readTokenValue() {
      int valType = 0;
      if (this.position >= this.limit) {
         this.errorCode = 1;
      }
      else {
         int val = this.buffer[this.position++] & 0xff;
         if ((val & 0x80) != 0) {
            valType = val;
         }
         else {
            this.errorCode = 2;
         }
      }
      return valType;
   }

   /**
    * A first byte of 31 or less starts a length-prefixed form that must hold a token byte before
    * the text; a rejected token skips the rest of that length and returns null. A first byte of
    * 128 or more cannot start a string and is fatal. Anything else is read directly as text.
    */
   public String readStringValue() {
      if (this.position >= this.limit) {
         this.errorCode = 1;
         return null;
      }
      if (this.peekUnsigned() <= 31) {
         int length = this.readLengthOctet();
         if (length == 0) {
            return null;
         }
         if ((this.position + length) > this.limit) {
            this.position = this.limit;
            this.errorCode = 1;
            return null;
         }
         if (readTokenValue() == 0) {
            DebugLog.assertCondition(this.errorCode == 2);
            this.position += (length - 1);
            return null;
         }
      }
      else if ((this.buffer[this.position] & 0x80) != 0) {
         this.position = this.limit;
         this.errorCode = 3;
         return null;
      }
      return readString();
   }

   protected String parsePlmnValue(ValueHolder<String> stringPtr) {
      String value = readStringValue();
      if (value != null) {
         int nPos = value.indexOf("/TYPE=PLMN");
         if (nPos > 0) {
            value = value.substring(0, nPos);
         }
         else if (value.indexOf('@') > 0) {
            int nAbrPos = value.indexOf('<');
            int nClosePos = value.indexOf('>');
            if ((nAbrPos >= 0) && (nClosePos >= 0) && (nAbrPos <= nClosePos)) {
               if ((stringPtr != null) && (nAbrPos != 0)) {
                  stringPtr.value = value.substring(0, nAbrPos);
               }
               value = value.substring(nAbrPos + 1, nClosePos);
            }
            else
            {
               value = null;
            }
         }
         else {
            value = null;
         }
      }
      return value;
   }

   public String readPlmn() {
      return parsePlmnValue(null);
   }

   /**
    * Accepts only a length-prefixed field whose token byte is 0x80; any other token skips the rest
    * of the field with code 2.
    */
   public String readStringSafe(ValueHolder<String> stringPtr) {
      String value = null;
      int lenBase = this.readLengthOctet();
      if (lenBase == 0) {
         if (this.errorCode == 0) 
         {
            this.position = this.limit;
            this.errorCode = 3;
         }
      }
      else if ((this.position + lenBase) > this.limit) {
         this.position = this.limit;
         this.errorCode = 1;
      }
      else if (readTokenValue() != 0x80) {
         DebugLog.assertCondition(this.errorCode != 1);
         this.position += (lenBase - 1);
         this.errorCode = 2;
      }
      else {
         value = parsePlmnValue(stringPtr);
      }

      return value;
   }

   public void skipTextField() {
      skipText();
   }
   
   /**
    * Moving to limit with code 3 makes the next checkSkipState set failed.
    */
   public void skipToEnd() {
      this.position = this.limit;
      this.errorCode = 3;
   }

   public void skipRest() {
      skipText();
   }

   /**
    * Code 0 advances markPos; its type 3 dump logs nothing. Code 1 logs the partial field and
    * keeps both markPos and the error. Code 2 logs the skipped field, advances markPos and clears
    * the error so the next field can be read. Code 3 logs, moves markPos to limit and sets failed.
    */
   public void checkSkipState() {
      boolean unskippable = true;
      switch (this.errorCode) {
         case 0:
            dumpHexLog(12, 3);
            this.markPos = this.position;

            break;
         case 1:
            DebugLog.assertCondition(this.position >= this.limit);

            DebugLog.logWarn(33, "CM+MMD unfinished field:");
            dumpHexLog(60, 2);
            break;
         case 2:

            DebugLog.logWarn(33, "CM+MMD sk field:");
            dumpHexLog(60, 2);
            this.markPos = this.position;
            this.errorCode = 0;
            break;
         case 3:
            DebugLog.assertCondition(this.position >= this.limit);
            DebugLog.logError(33,
                  "CM+MMD unskippable error:");

            dumpHexLog(60, 1);
            this.markPos = this.limit;
            unskippable = false;
            break;
         default:
            DebugLog.assertCondition(false);
            break;
      }

      if (!unskippable) {
         this.failed = true;
      }

   }
   
   /**
    * Consumes the rest of the buffer without logging it; afterwards hasMarkedData and
    * remainingAfterMark both report nothing left.
    */
   public void mark() {
      markPos = limit;
      position = limit;   
   }

   public int remainingAfterMark() {
      int len = 0;
      if (this.markPos < this.limit) {
         len = this.limit - this.markPos;
      }
      return len;
   }

   /**
    * position and markPos both start at offset, so the first dump covers only bytes from there;
    * errorCode is not touched here.
    */
   public void resetBuffer(byte[] buf, int offset, int length) {
      super.setBuffer(buf, length);
      position = offset;
      markPos = offset;
      failed = false;
   }

   public void resetEncodingState() {
      decoderState = Clock.getInstance();
      failed = false;
   }

   /**
    * Steps back one byte so that the byte just consumed is compared first, then matches str
    * case-insensitively against the start of the text found there. On a match, position moves by
    * the full length textLength reports, so "char" matches the text "charset" and skips all of it.
    * On a mismatch, or when str is longer than the bytes left, position is restored.
    */
   public boolean matchesStringAhead(String str) {
      boolean bMatchFound = false;

      position--; // backup to previous character

      int len = textLength();
      if (len == 0) {
         bMatchFound = false;
      }
      else if (str.length() > this.limit - this.position) {
         position++;
         bMatchFound = false;
      }
      else {
         String tmpStr = new String(buffer, position, str.length());
         if (tmpStr.equalsIgnoreCase(str) == true) {
            bMatchFound = true;
            position += len;
         }
         else {
            position++;
            bMatchFound = false;
         }
      }
      return bMatchFound;
   }

   // Inserts an entry at pos, growing the array by one and updating count.
   protected PairInfo[] insertEntry(PairInfo[] entries,
         ValueHolder<Integer> count, PairInfo entry, int pos) {
      // pos may equal count, which appends, but may not exceed it; a larger pos is logged and the
      // array is returned unchanged. Example: count 3 and pos 1 keep entry 0, move entries 1 and 2
      // to slots 2 and 3, place the new entry at 1 and set count to 4.
      int newCount = count.value.intValue() + 1;
      if (pos >= newCount) {
         DebugLog.logError(33, "CM+MMD inv index " + pos + " " + newCount);
         return entries;
      }
      PairInfo[] result;
      if (entries == null) {
         result = new PairInfo[1];
      }
      else {
         result = new PairInfo[newCount];
         System.arraycopy(entries, 0, result, 0, pos);
      }
      if (count.value.intValue() - pos != 0) {
         System.arraycopy(entries, pos, result, pos + 1,
               count.value.intValue() - pos);
      }
      result[pos] = entry;
      count.value = newCount;
      return result;
   }

   // Entries are kept in descending index order; an equal index updates the entry.
   public PairInfo[] addStringEntry(PairInfo[] entries,
         ValueHolder<Integer> count) {
      ValueHolder<Integer> indexHolder = new ValueHolder<>(0);
      String text = readStringWithLength(indexHolder);
      int index = indexHolder.value;
      if (text == null) {
         return entries;
      }
      int pos;
      // Stops at the first entry whose index is not greater than the new one. Example: with
      // indices 5, 3, 1, a new index 3 updates the entry at position 1, while a new index 4 is
      // inserted there, giving 5, 4, 3, 1.
      for (pos = 0; pos < count.value.intValue(); pos++) {
         DebugLog.assertCondition(entries != null);
         if (index >= entries[pos].index) {
            break;
         }
      }
      if (pos != count.value.intValue()) {
         PairInfo existing = entries[pos];
         if (index <= existing.index) {
            existing.address = text;
            return entries;
         }
      }
      // A new string entry starts with date 0; a later int entry with the same index fills in its
      // date, so both values share one PairInfo.
      PairInfo entry = new PairInfo();
      entry.index = index;
      entry.date = 0;
      entry.address = text;
      return insertEntry(entries, count, entry, pos);
   }

   // Entries are kept in descending index order; an equal index updates the entry.
   public PairInfo[] addIntEntry(PairInfo[] entries,
         ValueHolder<Integer> count) {
      ValueHolder<Integer> indexHolder = new ValueHolder<>(0);
      int number = readIntWithLength(indexHolder);
      int index = indexHolder.value;
      // A decoded value of 0 is treated like a failed read and adds nothing.
      if (number == 0) {
         return entries;
      }
      int pos;
      for (pos = 0; pos < count.value.intValue(); pos++) {
         DebugLog.assertCondition(entries != null);
         if (index >= entries[pos].index) {
            break;
         }
      }
      if (pos != count.value.intValue()) {
         PairInfo existing = entries[pos];
         if (index <= existing.index) {
            existing.date = number;
            return entries;
         }
      }
      PairInfo entry = new PairInfo();
      entry.index = index;
      entry.date = number;
      entry.address = null;
      return insertEntry(entries, count, entry, pos);
   }

   /**
    * Example: list "x" and a decoded "y" give "x,y"; an address that does not decode leaves the
    * list unchanged.
    */
   public String appendAddress(String list) {
      String address = readPlmn();
      if (address == null) {
         return list;
      }
      if (list == null) {
         return address;
      }
      return new StringBuilder(list).append(",").append(address).toString();
   }

   // Copies up to length bytes; length is cut down to what is left in the buffer.
   public byte[] readBytes(ValueHolder<Integer> length) {
      // Requires at least one unread byte. Example: position 90, limit 100 and a request of 20
      // copy 10 bytes, write 10 back to length and leave position at 100.
      DebugLog.assertCondition(this.position < this.limit);
      int end = this.position + length.value.intValue();
      if (end > this.limit) {
         length.value = this.limit - this.position;
      }
      byte[] data = new byte[length.value.intValue()];
      System.arraycopy(this.buffer, this.position, data, 0,
            length.value.intValue());
      this.position += length.value.intValue();
      return data;
   }

}
