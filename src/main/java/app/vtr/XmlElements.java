package app.vtr;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import app.http.NamedValue;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.vtr.XmlResponseParser.Advertisement;
import app.vtr.XmlResponseParser.Token;
import app.vtr.XmlResponseParser.Transcription;
import app.vtr.XmlResponseParser.TranscriptionMessage;
import app.vtr.XmlResponseParser.Word;
import app.vtr.XmlResponseParser.XmlResponse;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class includes data and classes required to parse XML responses
 */
class XmlElements
{
	/**
	 * A tag within an element in an XML response
	 */
	protected static final NamedValue tags[] =
	{
		new NamedValue("V2T", 0),
        new NamedValue("guid", 1),
		// basic response
		new NamedValue("transcription", 2),
		new NamedValue("provider", 3),
		new NamedValue("qos", 4),
		new NamedValue("technology", 5),
		new NamedValue("extendedStatusCode", 6),
		new NamedValue("comment", 7),
		// transcription blocks
		new NamedValue("transcriptionProcessing", 8),
		new NamedValue("messageCount", 9),
		new NamedValue("transcriptionMessage", 10),
		new NamedValue("languageCode", 11),
		new NamedValue("confidenceLevel", 12),
		new NamedValue("text", 13),
		// parsed text words
		new NamedValue("parsedText", 14),
		new NamedValue("word", 15),
		new NamedValue("start", 16),
		new NamedValue("duration", 17),
		// parsed words tokens
		new NamedValue("token", 18),
		new NamedValue("confidenceWord", 19),
		// advertisements
		new NamedValue("advertisement", 20),
		new NamedValue("id", 21),
        new NamedValue("type", 22),
        new NamedValue("picture", 23),
        new NamedValue("video", 24),
        new NamedValue("url", 25),

        new NamedValue("text-html", 26)
	};

	// tag ids, matching the table above
	static final int V2T = 0;
	/**
	 * Ids 1 and 9 have no constant here. Those tags are looked up but no state reacts to them.
	 * TEXT (13) is shared by message, token and advertisement contents.
	 */
	static final int TRANSCRIPTION = 2;
	static final int PROVIDER = 3;
	static final int QOS = 4;
	static final int TECHNOLOGY = 5;
	static final int EXTENDED_STATUS_CODE = 6;
	static final int COMMENT = 7;
	static final int TRANSCRIPTION_PROCESSING = 8;
	static final int TRANSCRIPTION_MESSAGE = 10;
	static final int LANGUAGE_CODE = 11;
	static final int CONFIDENCE = 12;
	static final int TEXT = 13;
	static final int PARSED_TEXT = 14;
	static final int WORD = 15;
	static final int START = 16;
	static final int DURATION = 17;
	static final int TOKEN = 18;
	static final int CONFIDENCE_WORD = 19;
	static final int ADVERTISEMENT = 20;
	static final int ID = 21;
	static final int TYPE = 22;
	static final int PICTURE = 23;
	static final int VIDEO = 24;
	static final int URL = 25;
	static final int TEXTHTML = 26;

	/**
	 * A wrapper class to hold the SAXParser Factory to instantiate 
	 * a SAXParser
	 */
	protected static class XmlParser 
	{
		/**
		 * One handler is reused for every parse. startParse resets its state, so a single
		 * XmlParser must not run two parses at once.
		 */
		XmlContentHandler handler;

		XmlParser()
		{
			handler = new XmlContentHandler();
		}

		void parse(byte[] data, 
			int length, 
			XmlResponse responseHolder)
		{
			// The handler is reset before the empty-input check. An empty input therefore returns
			// with the response still untouched.
			handler.startParse(responseHolder);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler looks tags up by local name, which only a namespace-aware parser reports.
			factory.setNamespaceAware(true);
		    try
		    {
				XMLReader reader = factory.newSAXParser().getXMLReader();
				// keep external entities out of the parsed data
				try
				{
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e)
				{
					// the parser does not support these features
				}
			    // If those features are unsupported, parsing continues with the parser's own
			    // defaults.
			    reader.setContentHandler(handler);
			    // nothing to parse
			    if(length == 0){
			    	DebugLog.logError(49, "Server xml length is 0");
			    	return;
			    }
			    ByteArrayInputStream input2 =  new ByteArrayInputStream(data, 0, length);
		        InputSource inputSource = new InputSource(input2);

			    // Elements are added to the response when their closing tag is seen. If parsing
			    // fails partway, the blocks and advertisements completed before the error remain
			    // in the response.
			    reader.parse(inputSource);
			   
		    }
		    catch (Exception e) 
		    { 
				DebugLog.logWarn(49, "SAX parser exception");
                DebugLog.logWarn(49, "expection message: %s",e.getMessage());
			}
		}
	}

	/**
	 * The handler is called by the SAXParser as the XML is parsed. It pulls
	 * data out of the XML response and stores it into managed objects
	 */
	protected static class XmlContentHandler extends DefaultHandler
	{
		/**
		 * These are handler states, separate from the tag ids in XmlElements. For example, state
		 * V2T is 1 while tag V2T is 0. Unqualified names in the handler mean states, and
		 * XmlElements.X means tag ids.
		 */
		static final int INITIAL = 0;
		static final int V2T = 1;

		// basic response
		static final int TRANSCRIPTION = 2;
		// transcription contents
		static final int TRANSCRIPTION_PROCESSING = 3;
		static final int TRANSCRIPTION_MESSAGE = 4;

		// 'parsedText'
		static final int PARSED_TEXT = 5;
		// words
		static final int WORD = 6;
		// tokens
		static final int TOKEN = 7;

        static final int ADVERTISEMENT = 8;

		/**
		 * Holds the characters seen since the most recent start tag. Leaf values are read from it
		 * when their end tag arrives.
		 */
		StringBuffer text = new StringBuffer();
		/**
		 * The root element is at depth 1. The state machine expects fixed depths: transcription
		 * and advertisement at 2, processing and message at 3, their fields and parsedText at 4,
		 * word at 5, word fields and token at 6, token fields at 7.
		 */
		int depth = 0;
		int state = INITIAL;

		XmlResponse response = null;
		Transcription transcription = null;
		TranscriptionMessage transcriptionMessage = null;
		Word word = null;
		Token token = null;

        Advertisement advertisement = null;

		// database of tag ids
		static Hashtable tagIds;
		boolean debug = false;

		/**
		 * This function returns the tag identifier for an element tag value
		 * @param tag the tag name to look up
		 * @return id or -1 on error
		 */
		protected int lookupTagId(String tag)
		{
			int id = -1;
			
			// return error on invalid input
			if (tag == null)
			{
				return -1;
			}

			// An unknown tag gives -1, which matches no case, so the element is ignored.
			Integer i = (Integer)tagIds.get(tag);
			if (i == null)
			{
				id = -1;
			}
			else
			{
				id = i.intValue();
			}

			return id;
		}
		/**
		 * This function prepares the content handler to parse a new file
		 * @param responseHolder holder to hold parsed elements from response
		 */
		public void startParse(XmlResponse responseHolder)
		{
			this.response = responseHolder;

			// reset state and objects
			text = new StringBuffer();
			depth = 0;
			state = INITIAL;

			transcription = null;
			transcriptionMessage = null;
			word = null;
			token = null;
			this.advertisement = null;

			//if none of the others have initialized the tag ids do so now
			if (tagIds == null)
			{
				initTagIds();
			}
			// When this is true, every start tag and every character chunk is logged.
			debug = VttService.getInstance().isVttEnabled();
		}
		
		/**
		 * This function initializes the tag id data table
		 */
		protected void initTagIds()
		{
			tagIds = new Hashtable();

			// set up tag definitions
			for (int i = 0 ; i < tags.length ; i++)
			{
				tagIds.put(tags[i].name, new Integer(tags[i].value));
			}
		}

		/**
		 * This method is called when parsing character data. When not from a 'CDATA'
		 * section, the data may come to us on several successive calls
		 */
		@Override
		public void characters(char ch[], 
			int start, 
			int length)
		{
			String s = new String(ch, start, length);
        	if(debug)
				DebugLog.logInfo(49, "chars: " + s);
			// One text node may arrive in several calls, so chunks are appended rather than
			// assigned.
			text.append(s);
		}

		/**
		 * This function is called when parsing of an element ends
		 */
		@Override
		public void endElement(String namespace, 
			String tag, 
			String name) throws SAXException
		{
			// A state is left only when the expected tag closes at the expected depth. Any other
			// end tag just updates a field or is ignored.
			int tagId = lookupTagId(tag);
			switch (state)
			{
			case INITIAL:
				break;
				
			case V2T:
				// A root whose name is not V2T never returns the state to INITIAL.
				if (tagId == XmlElements.V2T && depth == 1)
				{
					state = INITIAL;
				}
				break;
				
			case TRANSCRIPTION:
				if (tagId == XmlElements.TRANSCRIPTION && depth == 2)
				{
					// completed transcription, append to the response
					response.blocks.addElement(transcription);
					transcription = null;
					state = V2T;
				}
				break;
				
			case TRANSCRIPTION_PROCESSING:
				if (tagId == XmlElements.TRANSCRIPTION_PROCESSING && depth == 3)
				{
					state = TRANSCRIPTION;
				}
				else if ( depth == 4 )
				{
					// Only direct children are read. Unknown children, or children nested deeper,
					// are skipped.
					switch (tagId)
					{
					case XmlElements.PROVIDER:
						transcription.provider = text.toString();
						break;
					case XmlElements.QOS:
						transcription.qos = text.toString();
						break;
					case XmlElements.TECHNOLOGY:
						transcription.technology = text.toString();
						break;
					case XmlElements.EXTENDED_STATUS_CODE:
						if (transcription.statusCodes == null)
						{
							transcription.statusCodes = new Vector<Integer>();
						}
						// Repeated status codes accumulate in order. A non-numeric code is stored
						// as -1.
						transcription.statusCodes.addElement(
							new Integer(StringUtil.parseIntOr(text.toString(), -1)));
						break;
					case XmlElements.COMMENT:
						transcription.comment = text.toString();
						break;
					}
				}
				break;
			case TRANSCRIPTION_MESSAGE:
				if (tagId == XmlElements.TRANSCRIPTION_MESSAGE && depth == 3)
				{
					// The messages vector already exists, because startElement creates it when the
					// message opens.
					transcription.messages.addElement(transcriptionMessage);
					transcriptionMessage = null;
					state = TRANSCRIPTION;
				}
				else if (depth == 4)
				{
					switch (tagId)
					{
					case XmlElements.LANGUAGE_CODE:
						transcriptionMessage.languageCode = text.toString();
						break;
					case XmlElements.TEXT:
						transcriptionMessage.text = text.toString();
						break;
					case XmlElements.CONFIDENCE:
						transcriptionMessage.confidence = text.toString();
						break;
					case XmlElements.TEXTHTML:
						transcriptionMessage.textHtml = text.toString();
						break;
					}
				}
				break;
			case PARSED_TEXT:
				if (tagId == XmlElements.PARSED_TEXT && depth == 4)
				{
					state = TRANSCRIPTION_MESSAGE;
				}
				break;
			case WORD:
				if (tagId == XmlElements.WORD && depth == 5)
				{
					// add word
					transcriptionMessage.words.addElement(word);
					word = null;
					state = PARSED_TEXT;
				}
				else if (depth == 6)
				{
					switch (tagId)
					{
					case XmlElements.START:
						word.start = text.toString();
						break;
					case XmlElements.DURATION:
						word.duration = text.toString();
						break;
					}				
				}
				break;
			case TOKEN:
				if (tagId == XmlElements.TOKEN && depth == 6)
				{
					// add token
					word.tokens.addElement(token);
					token = null;
					state = WORD;
				}
				else if (depth == 7)
				{
					switch (tagId)
					{
					case XmlElements.TEXT:
						// Inside a token, TEXT fills the token's text, not the message's text.
						token.text = text.toString();
						break;
					case XmlElements.CONFIDENCE_WORD:
						token.confidence = text.toString();
						break;
					}
				}
				break;
            case ADVERTISEMENT:
                if (tagId == XmlElements.ADVERTISEMENT && depth == 2)
                {
                    state = V2T;
                    // The advertisements vector was created when the advertisement opened. Only
                    // direct children at depth 3 are read.
                    this.response.advertisements.addElement(this.advertisement);
                    this.advertisement = null;
                }
                else if (tagId == XmlElements.TEXT && depth == 3)
                {
                    this.advertisement.text = text.toString();
                }
                else if (tagId == XmlElements.ID && depth == 3)
                {
                    // A missing or non-numeric id is stored as -1.
                    this.advertisement.id = StringUtil.parseIntOr(text.toString(), -1);
                }
                else if (tagId == XmlElements.TYPE && depth == 3)
                {
                    this.advertisement.type = text.toString();
                }
                else if (tagId == XmlElements.URL && depth == 3)
                {
                    this.advertisement.url = text.toString();
                }
                else if (tagId == XmlElements.VIDEO && depth == 3)
                {
                    this.advertisement.video= text.toString();
                }
                else if (tagId == XmlElements.PICTURE && depth == 3)
                {
                    this.advertisement.picture= text.toString();
                }
                break;
			}
			// leaving current depth
			depth--;
		}

		/**
		 * This function is called when parsing an XML element
		 */
		@Override
		public void startElement(String namespace, 
			String tag, 
			String name, 
			Attributes attributes) throws SAXException
		{
			if(debug)
				DebugLog.logInfo(49, "Start Tag: " + tag);
			
			// Depth is raised before the state checks, so every comparison below uses the new
			// element's depth.
			depth++;
			text = null;
			// Clearing here means a leaf's value never includes text from earlier siblings.
			text = new StringBuffer();
			int tagId = lookupTagId(tag);

			switch (state)
			{
			case INITIAL:
				// Any root name is accepted, because only the depth is checked.
				if (depth == 1)
				{
					// starting response
					state = V2T;
				}
				break;
			case V2T:
				if (depth == 2)
				{
					if (tagId == XmlElements.TRANSCRIPTION)
					{
						// The vector is created lazily, so blocks stays null when the response has
						// no transcription.
						if (response.blocks == null)
						{
							response.blocks = new Vector<Transcription>();
						}

						// create transcription
						transcription = new Transcription();
						state = TRANSCRIPTION;
					}
                    else if (tagId == XmlElements.ADVERTISEMENT)
                    {
                        if (this.response.advertisements == null)
                        {
                            this.response.advertisements = new Vector<Advertisement>();
                        }

                        this.advertisement = new Advertisement();
                        state = ADVERTISEMENT;
                    }
				}
				break;
			case TRANSCRIPTION:
				if (depth == 3)
				{
					if (tagId == XmlElements.TRANSCRIPTION_PROCESSING)
					{
						state = TRANSCRIPTION_PROCESSING;
					}
					else if (tagId == XmlElements.TRANSCRIPTION_MESSAGE)
					{
						if (transcription.messages == null)
						{
							transcription.messages = new Vector<TranscriptionMessage>();
						}

						// create transcription message
						transcriptionMessage = new TranscriptionMessage();
						state = TRANSCRIPTION_MESSAGE;
					}
				}
				break;
			case TRANSCRIPTION_PROCESSING:
				// Processing fields need no new state. Their values are taken when each child
				// closes.
				break;
			case TRANSCRIPTION_MESSAGE:
				if (depth == 4 && tagId == XmlElements.PARSED_TEXT)
				{
					// Each parsedText starts a new words vector, so only the last one in a message
					// is kept.
					transcriptionMessage.words = new Vector<Word>();
					state = PARSED_TEXT;
				}
				break;
			case PARSED_TEXT:
				if (depth == 5 && tagId == XmlElements.WORD)
				{
					word = new Word();
					state = WORD;
				}
				break;
			case WORD:
				if (depth == 6 && tagId == XmlElements.TOKEN)
				{
					if (word.tokens == null)
					{
						word.tokens = new Vector<Token>();
					}
					token = new Token();
					state = TOKEN;
				}
				break;
			case TOKEN:
				break;
            case ADVERTISEMENT:
                // Advertisement fields need no new state. Their values are taken when each child
                // closes.
                break;
			}
		}

	}


}
