/*
 * Builds binary MMS PDUs on top of the TlvWriter buffer, position and writeString helpers. The
 * sizeOf methods compute byte counts ahead of time, and the put methods write fields at position.
 * A caller sizes a message (sizeOfSendReq, sizeOfNotifyRespInd, sizeOfRetrieveConf,
 * sizeOfEntries), allocates a buffer, calls initBuffer to reset position and clear counting, then
 * emits fields with the put methods. Integers take two forms: uintvar, seven bits per byte with a
 * continuation bit, and long integer, a length byte followed by big-endian bytes. initFileManager
 * must run before putFileContent, which reads through the shared CM_File instance.
 */
package app.mms;

import app.http.TlvWriter;
import app.logging.DebugLog;
import app.mms.ResponseTypes.ConfigResponse;
import app.mms.ResponseTypes.PairInfo;
import app.mms.ResponseTypes.ProfileInfo;
import app.mms.ResponseTypes.RangeInfo;
import app.mms.ResponseTypes.SubscriberInfo2;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;
import device.ValueHolder;
import media.format.MimeTypes;

public class MmsPduEncoder extends TlvWriter
{	
	/**
	 * Only appendFileData uses this; it stays null until initFileManager is called.
	 */
	CM_File	fileManager	= null;

	// --------------------------------------
	protected int sizeOfAddressList( String addresses )
	// --------------------------------------
	{
		// Null or empty input costs nothing.
		if (addresses == null  ||
			addresses.length() == 0)
			return 0;
			
		// ac counts the addresses, cc those that hold an '@'
		int	x;
		int	ac		= 1;
		int	cc		= 0;
		int	n 		= 0; 
		// newaddr lets each address count at most one '@' and is reset at every comma.
		boolean newaddr	= true;
		
		for (x = 0; x < addresses.length(); ++x)
		{
			if (addresses.charAt(x) == ',')
			{
				++ac;
				newaddr = true;
			}
			
			if (addresses.charAt(x) == '@' &&
				newaddr)
			{
				++cc;
				newaddr = false;	
			}
			
			++n;	
		}

		// Each character counts once (commas included), each address adds one byte plus one
		// overall, phone-style addresses add ten more and '@' addresses two more. Example:
		// "a@b,123" gives n=7, ac=2, cc=1, so 7 + 3 + 10 + 2 = 22.
		int total = 
				n + 
				ac + 1 +
				(ac - cc) * 10 + 
				cc * 2;
		
		return total;			
	} // end sizeOfAddressList
	
	// --------------------------------------
	public int sizeOfEntries( RangeInfo[] rangeArray, int count )
	// --------------------------------------
	{
		int messageSize = 0;

		int x;
		
		// Sums, over the first count ranges, each range's data size plus its entry header from
		// sizeOfEntry; count must not exceed the array length.
		for (x = 0; x < count; ++x)
		{
			RangeInfo rangeInfo = rangeArray[ x ];
			
			int rangeSize = 
					rangeInfo.size +
					sizeOfEntry( rangeInfo );
			
			messageSize += rangeSize;
		}
		
		return messageSize;
	}
	
	// --------------------------------------
	public int sizeOfEntry( RangeInfo rangeInfo )
	// --------------------------------------
	{
		int			entrySize				= 0;
		ValueHolder	mimeName				= new ValueHolder( null );
		ValueHolder	mimeValue				= new ValueHolder( null );
		
		// The case list is the same as putEntry's. Any unlisted content type fails the assertion
		// and contributes 0.
		switch( rangeInfo.contentType )
		{
		default:
			
			DebugLog.assertCondition( false );
			
			return 0;
			
		case 0x00010002:
		case 0x00010003:
		case 0x00020001:
		case 0x00020002:
		case 0x00020003:
		case 0x00020004:
		case 0x00020005:
		case 0x00020006:
		case 0x00020007:
		case 0x00020008:
		case 0x00020009:
		case 0x0002000A:
		case 0x0002000B:
		case 0x0002000E:
		case 0x00090001:
		case 0x00090002:
		
			// MimeTypes.splitMimeType encoding
			boolean result = MimeTypes.splitMimeType( 
					rangeInfo.contentType, 
					mimeName, 
					mimeValue );
			
			DebugLog.assertCondition( result );

			String	mimeNameString	= (String) mimeName.value;
			String	mimeValueString = (String) mimeValue.value;
			
			// length string + 0 byte
			entrySize = mimeNameString.length() + mimeValueString.length() + 1;
			break;
			
		case 0x00080001:
		case 0x00080003:
			// value length byte and three value bytes
			entrySize = 4;
			break;
		}
		
		// Total is the uintvar for entrySize, the uintvar for the range size, then the entry
		// itself. Example: entrySize 4 and size 200 give 1 + 2 + 4 = 7.
		return uintVarSize( entrySize ) + uintVarSize( rangeInfo.size ) + entrySize;
	}
	
	// --------------------------------------
	public int sizeOfInteger( int value )
	// --------------------------------------
	{
		return uintVarSize( value );
	} 
	
	// --------------------------------------
	protected int sizeOfValueLength( int length )
	// --------------------------------------
	{
		// Mirrors putValueLength: lengths below 31 fit in one short-length byte, and larger ones
		// take the 31 marker plus a uintvar. Example: 40 gives 1 + 1 = 2.
		if (length < 31)
			return 1;

		return uintVarSize( length) + 1;
	}

	// --------------------------------------
	protected int sizeOfIntValue( int value )
	// --------------------------------------
	{
		// Uses the same below-128 split as putShortInteger; other values are sized as a long
		// integer.
		if (value < 128)
			return 1;

		return sizeOfMultiByteInt( value );
	}

	// --------------------------------------
	protected int sizeOfMultiByteInt( int value )
	// --------------------------------------
	{
		// length byte plus at least one value byte
		int length = 2;

		// The unsigned shift makes a negative value count all four bytes. Example: 0x1234 gives 2
		// + 1 = 3, which matches the length byte and two value bytes that putLongInteger writes.
		while ((value >>>= 8) != 0)
			++length;

		return length;
	}
	
	// --------------------------------------
	protected int uintVarSize( int value )
	// --------------------------------------
	{
		int positions;
		
		// Counts 7-bit groups. Zero and negative values skip the loop and are forced to 1.
		// Example: 300 shifts to 2 and then to 0, giving 2.
		for (positions = 0; value > 0; ++positions)
			value >>= 7;
		
		if (positions == 0)
			positions = 1;

		return positions;
	}
	
	// --------------------------------------
	protected int sizeOfEncodedText( String minimumText )
	// --------------------------------------
	{
		DebugLog.assertCondition( minimumText != null );

		int minimumLength = minimumText.length();
		int stringLength  = minimumLength + 						// text length
							"/TYPE=\0".length() + "PLMN".length();	// "/TYPE=PLMN" and terminator
			
		int valueLength = stringLength + 1;							// add the address-present token
		
		// Uses the same arithmetic as putToAddress; the lone 1 covers its field byte. Example: a
		// 5-character address gives 16, then 17, then 1 + 1 + 17 = 19.
		return sizeOfValueLength( valueLength ) + 1 + valueLength;
	}

	// --------------------------------------
	protected int sizeOfEncodedLong( int value )
	// --------------------------------------
	{
		// This is the layout putLongIntegerField writes: id, length, 0x80, long integer. Example:
		// 0x10000 gives 4 + 1 = 5, then 1 + 1 + 5 = 7.
		int length = sizeOfMultiByteInt( value );

		length += 1;
		return sizeOfValueLength( length ) + 1 + length;
	}
	
	// --------------------------------------
	protected int sizeOfEncodedIntPair( int header, int value )
	// --------------------------------------
	{
		int size;

		// A zero value costs nothing because putTypedInteger writes nothing for it. Otherwise the
		// size covers its 0xA1 byte, the value length, the header and the long integer.
		if (value != 0)
		{
			size = sizeOfIntValue( header );
			size += sizeOfMultiByteInt( value );
			size = sizeOfValueLength( size ) + 1 + size;
		} 
		else
			size = 0;

		return size;
	}
	
	// --------------------------------------
	protected int sizeOfEncodedAddress( int header, String address )
	// --------------------------------------
	{
		int size;

		if (address == null  ||
			address.length() == 0)
			return 0;

		size = sizeOfIntValue( header );						// value
		size += address.length();								// address
		
		// Uses the same test as putAddress, so an '@' at index 0 takes the PLMN branch. The 11
		// equals the "/TYPE=\0" and "PLMN" lengths used there.
		if (address.indexOf ('@') > 0)
			size += 3;											// '<', '>' and terminator
		else
			size += 11;											// "/TYPE=PLMN" and terminator
		
		// The extra byte is the 0xA0 field byte that putAddress writes before the value length.
		return sizeOfValueLength( size ) + 1 + size;
	}
	
	// --------------------------------------
	protected int sizeOfHeaders( PairInfo[] addressList, int pairCount )
	// --------------------------------------
	{
		int messageSize = 0;
		
		if (addressList == null  ||
			pairCount == 0)
			return messageSize;

		PairInfo pair;
		int i;
		
		// Each pair adds its address and then its date field, in the same order that
		// putAddressPairs writes them.
		for (i = 0; i < pairCount; ++i)
		{
			pair = addressList[ i ];
			
			messageSize += sizeOfEncodedAddress( pair.index, pair.address );
			messageSize += sizeOfEncodedIntPair( pair.index, pair.date );
		}
		
		return messageSize;
	} // sizeOfHeaders

	// --------------------------------------
	protected int sizeOfNamedHexValue( String name, int value )
	// --------------------------------------
	{
		DebugLog.assertCondition( name != null );

		// Zero costs nothing, as in putNamedHex. Otherwise the name and the hex digits each take
		// their length plus a terminator. Example: "flags" and 255 give 5 + 1 + 2 + 1 = 9.
		if (value == 0) 
			return 0;
		else
		{
			int hexLength	= Integer.toHexString( value ).length();
			
			return name.length() + 1										// string + \0
					+ hexLength + 1;										// hex val + \0
		}
	} 

	// --------------------------------------
	public void initBuffer( byte[] writeBuffer, int total )
	// --------------------------------------
	{
		DebugLog.assertCondition( writeBuffer != null );
		DebugLog.assertCondition( total != 0 );

		// This must precede any put call, since puts write at buffer[position]; total is kept in
		// size for the bound check in appendFileData.
		size = total;
		buffer = writeBuffer;
		counting = false;
		position = 0;
	} // end initBuffer
	
	// --------------------------------------
	protected boolean appendFileData( RandomAccessFileHolder dataFile, int size )
	// --------------------------------------
	{
		// Reads size bytes into a temporary array and copies them at position. On a read error or
		// a short read it logs and returns false, and position does not advance.
		int 			fs;		
		CounterHolder	remaining	= new CounterHolder();
		remaining.count = size;
		byte[] content = new byte[size];
		// A non-zero status, or a remaining count that no longer equals size, is treated as
		// failure below.
		fs = fileManager.readAll( dataFile, content, remaining );		
		// buffer needs room for size bytes from position, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy (content, 0, buffer, position, content.length);
		DebugLog.assertCondition( fs == 0 );
		
		if (fs != 0 || remaining.count != size)
		{
			DebugLog.logError( 33, "CM+MME addData fileerr %d", fs );
			return false;
		}
		
		position += size;
		
		DebugLog.assertCondition( position <= this.size );
		return true;
	}
	
	// --------------------------------------
	protected void putWellKnownByte( int pairValue )
	// --------------------------------------
	{
		// The assertion limits this to bytes with the high bit set, such as the 0x8D and 0xA0
		// values used elsewhere in this class.
		DebugLog.assertCondition( (pairValue >= 0x80)  &&  (pairValue <= 0xFF) );

		buffer[ position++ ] = (byte) pairValue;
	}

	// --------------------------------------
	protected void putShortInteger( int value )
	// --------------------------------------
	{
		// Values below 128 become one byte with the high bit set, for example 5 becomes 0x85.
		// sizeOfIntValue relies on the same split.
		if (value < 128)
			buffer[ position++ ] = (byte) (value | 0x80);
		else
			putLongInteger( value );
	} 

	// --------------------------------------
	protected void putLongInteger( int value )
	// --------------------------------------
	{
		int n;
		int m;

		// m is the number of value bytes, at least one
		for (m = 1, n = value; (n >>>= 8) != 0; ++m)
			;

		buffer[ position++ ] = (byte) m;

		while (m > 0)
		{
			--m;
			buffer[ position++ ] = (byte) (value >>> (m << 3));
		}
	} 
	
	// --------------------------------------
	protected void putUintVar( int value )
	// --------------------------------------
	{
		int x;

		// seg is not masked, so it stays non-zero once a higher group is non-zero. The byte cast
		// keeps only its low 7 bits plus the continuation bit, so zero middle groups are still
		// written. Examples: 300 writes 0x82 0x2C, and 16384 writes 0x81 0x80 0x00.
		for (x = 4; x > 0; x--)								// ie 4, 3, 2, 1
		{
			int seg = value >> (x * 7);						//    28, 21, 14, 7

			if (seg != 0)									// don't emit leading zeros
				buffer[ position++ ] = (byte) (0x80 | seg);	// continuation bit, and 7 bits
		}

		buffer[ position++ ] = (byte) (value & 0x7F);		// last 7 bits, and no continuation bit
	}
	
	// --------------------------------------
	protected void putValueLength( int length )
	// --------------------------------------
	{
		// Must agree with sizeOfValueLength. Because 31 is the long-length marker, a length of
		// exactly 31 takes the long form 0x1F 0x1F.
		if (length < 31) 										// Short-length
			buffer[ position++ ] = (byte) length;
		else													// Long-length
		{
			buffer[ position++ ] = (byte) 31;
			putUintVar( length );								// Field values 31 or greater
		} 
	} 
	
	// --------------------------------------
	protected void putAddress( int addressType, String address )
	// --------------------------------------
	{
		// Null or empty writes nothing, matching the 0 returned by sizeOfEncodedAddress.
		if (address == null  ||
			address.length() == 0)
			return;

		int addressLength = address.length();
		
		putWellKnownByte( 0xA0 );
		
		// An '@' after the first character means the address is written in angle brackets. Any
		// other address gets the /TYPE=PLMN suffix.
		if (address.indexOf ('@') > 0)
		{													
			int vl = sizeOfIntValue( addressType );
			vl += addressLength;
			vl += 3;											// '<', '>' and terminator

			putValueLength( vl );
			putShortInteger( addressType );
			writeFixedString( "<", 1 );
			writeFixedString( address, addressLength );
			writeString( ">" );
		}
		else
		{
			int vl = sizeOfIntValue( addressType );
			// The 7 + 4 = 11 bytes are the suffix plus its terminator, as sizeOfEncodedAddress
			// counts them.
			vl += addressLength + "/TYPE=\0".length() + "PLMN".length(); 

			putValueLength( vl );
			putShortInteger( addressType );
			writeFixedString( address, addressLength );
			writeString( "/TYPE=PLMN" );
		}
	} 

	// --------------------------------------
	protected void putTypedInteger( int pairType, int pairValue )
	// --------------------------------------
	{
		// Zero writes nothing. Example: header 5 and value 300 give vl = 1 + 3 = 4, and the bytes
		// written are A1 04 85 02 01 2C.
		if (pairValue != 0)
		{
			int vl = sizeOfIntValue( pairType );
			vl += sizeOfMultiByteInt( pairValue );
			
			putWellKnownByte( 0xA1 );
			putValueLength( vl );
			putShortInteger( pairType );
			putLongInteger( pairValue );
		} 
	} 
	// --------------------------------------
	public void putAddressList
	// --------------------------------------
	(
		int			phoneFieldId, 
		String  	addressList
		
	)	
	{
		// Null writes nothing; an empty string also writes nothing because the loop never starts.
		if (addressList == null)
			return;

		int start 	= 0;
		int x		= 0; 
		
		DebugLog.assertCondition( phoneFieldId != 0 );

		// one field per comma-separated address
		for( ; x < addressList.length(); )
		{
			// Unlike putAddress, each address here gets only the field byte, with no value length,
			// followed by the text up to the next comma or the end. Example: "123,a@b" yields
			// "123/TYPE=PLMN" and "<a@b>".
			putWellKnownByte( phoneFieldId);																				

			x = addressList.indexOf( ',', start );

			if (x < 0)
				x = addressList.length();	
			
			// The '@' only counts when it falls inside the current address, that is at or after
			// start and before x.
			int atSignOffset = addressList.indexOf( '@', start );
			
			if (atSignOffset >= start  &&
				atSignOffset < x)
			{						
				writeFixedString( "<", 1 );
				writeFixedString( addressList.substring( start, x ), x - start );
				writeString( ">" );														
			}
			else
			{
				writeFixedString( addressList.substring( start, x ), x - start );
				writeString( "/TYPE=PLMN" );
			}
			
			// Moves past the comma; once x reaches the length the loop ends.
			start = x + 1;											
		}
	} // end putAddressList
	
	// --------------------------------------
	public void initFileManager() 
	// --------------------------------------
	{
		// Must be called before putFileContent, because appendFileData reads through fileManager.
		fileManager = CM_File.getInstance();
	} 
	
	// --------------------------------------
	public int sizeOfSendReq( ProfileInfo mmsProfile )
	// --------------------------------------
	{
		// transactionId, contentLocation and from must be non-null. Optional fields add nothing
		// when zero or null.
		int	messageSize = mmsProfile.transactionId.length();
		// A fixed 6 bytes are added on top of the transaction id length.
		messageSize += 3 * 2;

		int subjectLength = 0;

		// fromName sets the subject size; when non-empty it adds the 11-byte "Subject: :\0" label.
		if (mmsProfile.fromName != null)
			subjectLength = mmsProfile.fromName.length();

		int contentTypeLength = mmsProfile.contentLocation.length();
		contentTypeLength += 2;  // Content-type

		messageSize += contentTypeLength;

		int expiryLength = 0;

		// Sized like putByteAndLong: one header byte plus a long integer. Example: 0x5F000000
		// gives 1 + 5 = 6.
		if (mmsProfile.date != 0)
			expiryLength = 1 + sizeOfMultiByteInt( mmsProfile.date );

		messageSize += expiryLength;

		int dateLength = sizeOfNamedHexValue( "date-created", mmsProfile.dateCreated );

		messageSize += dateLength;

		int flagLength = sizeOfNamedHexValue( "flags", mmsProfile.flags );

		messageSize += flagLength;

		int nameLength = sizeOfEncodedText( mmsProfile.from );

		messageSize += nameLength;

		int msgTypeLength = mmsProfile.msgType;

		if (msgTypeLength != 0)
			msgTypeLength = sizeOfNamedHexValue( "msg-type", msgTypeLength );

		messageSize += msgTypeLength;

		if (subjectLength != 0)
			subjectLength += "Subject: :\0".length();

		messageSize += subjectLength;

		// to, cc and bcc are each sized by sizeOfAddressList, which returns 0 when the list is
		// null or empty.
		int toLength = sizeOfAddressList( mmsProfile.to );
		messageSize += toLength;

		int ccLength = sizeOfAddressList( mmsProfile.cc );
		messageSize += ccLength;

		int bccLength = sizeOfAddressList( mmsProfile.bcc );
		messageSize += bccLength;

		int delLength = mmsProfile.deliveryTime;

		if (delLength != 0)
			delLength = sizeOfEncodedLong( delLength );

		messageSize += delLength;

		int expLength = mmsProfile.expiry;

		if (expLength != 0)
			expLength = sizeOfEncodedLong( expLength );

		messageSize += expLength;

		// Each of the three report flags costs 2 bytes when non-zero, the size that
		// putWellKnownPair writes.
		messageSize += mmsProfile.readReport != 0 ? 2 : 0;

		messageSize += mmsProfile.deliveryReport != 0 ? 2 : 0;

		messageSize += mmsProfile.reportAllowed != 0 ? 2 : 0;

		return messageSize;
	} // end sizeOfSendReq

	
	// --------------------------------------
	public int sizeOfNotifyRespInd( SubscriberInfo2 mmsInfo )
	// --------------------------------------
	{
		// transactionId must be non-null. dateNotified of zero and a null or empty retrievalLog
		// add nothing.
		int	messageSize = mmsInfo.transactionId.length();

		messageSize += 3 * 2;

		int	dateNotifiedLength = sizeOfNamedHexValue( "date-notified", mmsInfo.dateNotified );

		messageSize += dateNotifiedLength;

		int subscrLength = 0;

		if (mmsInfo.retrievalLog != null)
			subscrLength = mmsInfo.retrievalLog.length();

		// A non-empty retrievalLog costs its length plus a fixed 15 bytes.
		if (subscrLength != 0)
			subscrLength = subscrLength + 15;

		messageSize += subscrLength;

		int xackLength = mmsInfo.reportAllowed != 0 ? 2 : 0;

		messageSize += xackLength;

		// A fixed 2 bytes are always added at the end.
		messageSize += 2;

		return messageSize;
	}

	
	// --------------------------------------
	public int sizeOfRetrieveConf( ConfigResponse settings )
	// --------------------------------------
	{
		// transactionId and from must be non-null. Every other string may be null.
		int	messageSize = settings.transactionId.length();
		messageSize += 3 * 2;

		int	expiryLength = settings.date;

		if (expiryLength != 0) 
			expiryLength = 1 + sizeOfMultiByteInt( expiryLength );
		
		messageSize += expiryLength;

		int n = sizeOfNamedHexValue( "date-created" , settings.dateCreated ); 
		messageSize += n; 
		 
		n = sizeOfNamedHexValue( "flags", settings.flags  ); 
		messageSize += n; 

		n = sizeOfEncodedText( settings.from );

		messageSize += n;

		int subjectLength = settings.fromName != null ? settings.fromName.length() : 0;

		if (subjectLength != 0)
			subjectLength += "Subject: :\0".length();

		messageSize += subjectLength;

		// sizeOfHeaders returns 0 for a null array or a zero count, so pairs may be absent.
		messageSize += sizeOfHeaders( settings.pairs, settings.pairCount );

		messageSize += sizeOfAddressList( settings.to );

		messageSize += sizeOfAddressList( settings.cc );

		messageSize += sizeOfAddressList( settings.bcc );

		// subject and replyChargingId each add their length plus 2 when non-empty; inReplyTo adds
		// its length plus 13.
		int typeLength = settings.subject != null ? settings.subject.length() : 0;

		if (typeLength != 0)
			typeLength += 2;
				
		messageSize += typeLength;

		messageSize += settings.readReport != 0 ? 2 : 0;

		int delLength = settings.deliveryTime != 0 ? sizeOfEncodedLong( settings.deliveryTime ) : 0;

		messageSize += delLength;

		int expLength = settings.expiry != 0 ? sizeOfEncodedLong( settings.expiry ) : 0;

		messageSize += expLength;

		messageSize += settings.deliveryReport != 0 ? 2 : 0;

		messageSize += settings.senderVisibility != 0 ? 2 : 0;

		messageSize += settings.messageClass != 0 ? 2 : 0;

		messageSize += settings.replyCharging != 0 ? 2 : 0;

		messageSize += settings.priority != 0 ? 2 : 0;

		// The local names do not match the fields: messageSizeLength holds the
		// replyChargingDeadline size and priorityLength holds the replyChargingSize size.
		int messageSizeLength = settings.replyChargingDeadline != 0 ? sizeOfEncodedLong( settings.replyChargingDeadline ) : 0;

		messageSize += messageSizeLength;

		int priorityLength = 0;

		if (settings.replyChargingSize != 0)
			priorityLength = 1 + sizeOfMultiByteInt( settings.replyChargingSize );

		messageSize += priorityLength;

		int idLength = settings.replyChargingId != null ? settings.replyChargingId.length() : 0;

		if (idLength != 0)
			idLength += 2;

		messageSize += idLength;

		int idLength2 = settings.inReplyTo != null ? settings.inReplyTo.length() : 0;

		if (idLength2 != 0)
			idLength2 += 13;

		messageSize += idLength2;

		int msgTypeLength = settings.msgType;

		if (msgTypeLength != 0)
			msgTypeLength = sizeOfNamedHexValue( "msg-type", msgTypeLength );

		messageSize += msgTypeLength;

		messageSize += 2;

		return messageSize;
	} // end sizeOfRetrieveConf

	// --------------------------------------
	public void putLongIntegerField( int id, int field )
	// --------------------------------------
	{
		// Zero writes nothing, which matches sizeOfEncodedLong. Example: 0x10000 writes id, 05,
		// 80, 03 01 00 00.
		if (field != 0)
		{
			int fl = sizeOfMultiByteInt( field ) + 1;

			DebugLog.assertCondition( id != 0 );

			putWellKnownByte( id);
			putValueLength( fl );
			putWellKnownByte( 0x80 );
			putLongInteger( field	);
		} 
	} 
	
	// --------------------------------------
	public void putByteAndLong( int header, int field )
	// --------------------------------------
	{
		// Writes no value length, so the size is 1 + sizeOfMultiByteInt, the same count
		// sizeOfSendReq uses for date.
		if (field != 0)
		{
			DebugLog.assertCondition( header != 0 );

			putWellKnownByte( header);
			putLongInteger( field );
		} 
	}
	
	// --------------------------------------
	public void putWellKnownPair( int header, int value )
	// --------------------------------------
	{
		// A zero value writes nothing, so a flag costs either 0 or 2 bytes. The value must also
		// pass the 0x80..0xFF assertion.
		if (value != 0)
		{
			DebugLog.assertCondition( header != 0 );

			putWellKnownByte( header);
			putWellKnownByte( value	);
		} 
	}
	
	// --------------------------------------
	public void putAddressPairs( PairInfo[] items, int totalItems )
	// --------------------------------------
	{
		if (items == null  ||
			totalItems == 0)
			return;

		int x;
		
		// Follows the same order as sizeOfHeaders: the address, then the date pair. Each part
		// writes nothing when its value is empty or zero.
		for (x = 0; x < totalItems; ++x)
		{
			PairInfo	item	= items[ x ];
				
			putAddress( item.index, item.address );
			putTypedInteger( item.index, item.date );
		}
	} // putAddressPairs
	
	// --------------------------------------
	public void putTextField( int header, String value )
	// --------------------------------------
	{
		// Null or empty writes nothing, not even the header byte.
		if (value == null  ||
			value.length() == 0)
			return;

		DebugLog.assertCondition( header != 0 );

		putWellKnownByte( header );
		writeString( value );
	}
	
	// --------------------------------------
	public void putNamedString( String name, String value )
	// --------------------------------------
	{
		// An empty value writes nothing, even when a name is given.
		if (value == null  ||			
			value.length() == 0)
			return;

		DebugLog.assertCondition( name != null );

		writeString( name );
		writeString( value	);
	} 
	
	// --------------------------------------
	public void putNamedHex( String name, int value )
	// --------------------------------------
	{
		if (value == 0) 
			return;

		DebugLog.assertCondition( name != null );

		// Integer.toHexString gives lower-case digits with no prefix; for example, 255 writes
		// "ff".
		writeString( name );
		writeString( Integer.toHexString( value ) );
	}
	
	// --------------------------------------
	public void putMmsVersion()
	// --------------------------------------
	{
		putWellKnownByte( 0x8D );			// x-mms-version
		putWellKnownByte( 0x91 );			// 1.1
	}
	
	// --------------------------------------
	public void putToAddress( String address )
	// --------------------------------------
	{
		DebugLog.assertCondition( address != null );
		
		int length = address.length();
		// The total covers the 0x80 token, the address and the suffix with its terminator, the
		// same value sizeOfEncodedText computes. Example: "12345" gives 5 + 4 + 7 + 1 = 17.
		int valueLength = length + "PLMN".length() + "/TYPE=\0".length();
		valueLength += 1;                       // add 0x80 to the encoded length

		putWellKnownByte(0x89);
		putValueLength( valueLength );
		putWellKnownByte( 0x80 );				// Address-present-token
		writeFixedString( address, length  );
		writeString( "/TYPE=PLMN" );
	} 
	
	// --------------------------------------
	public boolean putFileContent( RandomAccessFileHolder file, int dataSize )
	// --------------------------------------
	{
		DebugLog.assertCondition( file != null );

		// Returns false when the read fails or comes up short.
		return appendFileData( file, dataSize );
	}

	// --------------------------------------
	public void putEntry( RangeInfo  rangeInfo )
	// --------------------------------------
	{
		String	mimeName;
		String	mimeValue;
		
		ValueHolder	mimeNameHolder	= new ValueHolder( null );
		ValueHolder	mimeValueHolder	= new ValueHolder( null );
		
		// Writes only the entry header: a uintvar entry size, a uintvar range size, then the
		// content type. The range data itself is counted separately by sizeOfEntries.
		switch( rangeInfo.contentType )
		{
		default:
			
			DebugLog.assertCondition( false );
			
			return;
			
		case 0x00010002:
		case 0x00010003:
		case 0x00020001:
		case 0x00020002:
		case 0x00020003:
		case 0x00020004:
		case 0x00020005:
		case 0x00020006:
		case 0x00020007:
		case 0x00020008:
		case 0x00020009:
		case 0x0002000A:
		case 0x0002000B:
		case 0x0002000E:
		case 0x00090001:
		case 0x00090002:
		
			// MimeTypes.splitMimeType encoding
			boolean result = MimeTypes.splitMimeType( 
					rangeInfo.contentType, 
					mimeNameHolder, 
					mimeValueHolder );
			
			mimeName	= (String) mimeNameHolder.value;
			mimeValue	= (String) mimeValueHolder.value;
			
			DebugLog.assertCondition( result );

			// length string + 0 byte
			int entrySize = mimeName.length() + mimeValue.length() + 1;
			
			putUintVar( entrySize );
			putUintVar( rangeInfo.size );
			
			// The name is written without a terminator and the value through writeString, so
			// together they fill the entrySize of both lengths plus 1.
			writeFixedString( mimeName, mimeName.length() );
			writeString( mimeValue );
			
			break;
			
		case 0x00080001:

			// fixed three-byte value

			putUintVar( 4 );
			putUintVar( rangeInfo.size );

			// Both short types write a value length of 3 and three token bytes, 4 bytes in all as
			// sizeOfEntry counts; they differ only in the first token.
			putValueLength( 3 );
			putWellKnownByte( 0x83 );
			putWellKnownByte( 0x81 );
			putWellKnownByte( 0x83 );

			break;

		case 0x00080003:
			
			// fixed three-byte value

			putUintVar( 4 );
			putUintVar( rangeInfo.size );
			
			putValueLength( 3 );
			putWellKnownByte( 0xA8 );
			putWellKnownByte( 0x81 );
			putWellKnownByte( 0x83 );
			
			break;
		}

	} // end putEntry
	
	// --------------------------------------
	public void putUintVarValue( int value )
	// --------------------------------------
	{
		// Public wrapper around the protected putUintVar.
		putUintVar( value );
	}
} // end class MmsPduEncoder
