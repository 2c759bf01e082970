package app.vtr;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import app.logging.DebugLog;
import app.vnote.files.VnoteFiles;

/**
 * This class is responsible for parsing XML responses
 */
public class XmlResponseParser
{
	/**
	 * This function parses the given file and returns the XmlResponse which it parses out of the file.
	 * @param fileName name of the file
	 * @return parsed response
	 */
    public static XmlResponse parseFile(String fileName)
	{
		// Always returns a response object. If the name is null, or reading or parsing fails, its
		// fields stay null.
		XmlResponse response = new XmlResponse();

		if(fileName != null)
		{
			byte responseBytes[] = null;

			// read response into byte array
			try
			{
				// The file size is cast to int, and the whole file is buffered in memory before
				// parsing.
				responseBytes = new byte[(int)VnoteFiles.getFileSize(fileName)];
				try (FileInputStream input = VnoteFiles.openFileInput(fileName))
				{
					input.read(responseBytes);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// parse response
			XmlElements.XmlParser parser = new XmlElements.XmlParser();
			try
			{
				// If reading failed before the array was allocated, responseBytes is null. The
				// resulting NullPointerException is caught below and logged as a parser exception.
				parser.parse(responseBytes, responseBytes.length, response);
			}
			catch (Exception e)
			{
				DebugLog.logWarn(49, "XML parser exception");
				e.printStackTrace();
			}
		}

		return response;
	}
	
	/**
	 * Same steps as parseFile, but the file is read from the given directory.
	 */
	public static XmlResponse parseAsset(String assetPath, String assetFile)
	{
		XmlResponse response = new XmlResponse();

		if(assetFile != null)
		{
			byte responseBytes[] = null;

			// read response into byte array
			try
			{
				responseBytes = new byte[(int)VnoteFiles.getFileSizeInDir(assetPath, assetFile)];
				try (FileInputStream input = VnoteFiles.openFileInputInDir(assetPath, assetFile))
				{
					input.read(responseBytes);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// parse response
			XmlElements.XmlParser parser = new XmlElements.XmlParser();
			try
			{
				parser.parse(responseBytes, responseBytes.length, response);
			}
			catch (Exception e)
			{
				DebugLog.logWarn(49, "XML parser exception");
				e.printStackTrace();
			}
		}

		return response;
	}

	public static XmlResponse parseBytes(byte[] bytes)
	{
		XmlResponse response = new XmlResponse();

		// parse response
		XmlElements.XmlParser parser = new XmlElements.XmlParser();
		try
		{
			// A null array throws NullPointerException here, which is caught below. An empty array
			// returns the response with its fields unset.
			parser.parse(bytes, bytes.length, response);
		}
		catch (Exception e)
		{
			DebugLog.logWarn(49, "XML parser exception");
			e.printStackTrace();
		}

		return response;
	}

    /**
     * Each field stays null until the parser meets a matching element. Callers must check for null
     * before use.
     */
    public static class XmlResponse
    {
        // response status
        public String status = null;

        // transcription blocks
        public Vector<Transcription> blocks = null;

        // advertisements
        public Vector<Advertisement> advertisements = null;
    }

    public static class Transcription
    {
        public String provider = null;
        public String qos = null;
        public String technology = null;
        public String comment = null;

        // status codes
        public Vector<Integer> statusCodes = null;

        // transcription messages
        public Vector<TranscriptionMessage> messages = null;
    }

    public static class TranscriptionMessage
    {
        public String confidence = null;
        public String text = null;
        public String textHtml = null;
        public String languageCode = null;

        // 'parsed text'
        public Vector<Word> words = null;
    }

    public static class Word
    {
        public String start = null;
        public String duration = null;

        // tokens
        public Vector<Token> tokens = null;
    }

    public static class Token
    {
        public String text = null;
        public String confidence = null;
    }

    public static class Advertisement
    {
        public int id = -1;
        public String type = null;
        public String text = null;
        public String picture = null;
        public String video = null;
        public String url = null;

        @Override
        public String toString()
        {
            // Produces a comma-joined line with nulls as empty fields. For example, id 7 with type
            // "banner" and text "Hi" gives "7,banner,Hi,,,". Commas inside values are not escaped.
            return String.format(
                    "%d,%s,%s,%s,%s,%s",
                    this.id,
                    (null == this.type) ? "" : this.type,
                    (null == this.text) ? "" : this.text,
                    (null == this.picture) ? "" : this.picture,
                    (null == this.video) ? "" : this.video,
                    (null == this.url) ? "" : this.url);
        }
    }

	/**
	 * @param response the parsed response
	 * @return the first transcription block or null
	 */
	public static Transcription firstBlock(XmlResponse response)
	{
		Transcription block = null;

		// Returns null for a null response, a response with no blocks, or an empty block list.
		if ((response != null) &&
			(response.blocks != null) &&
			(response.blocks.size() != 0))
		{
			// return the first block
			block = response.blocks.elementAt(0);
		}

		return block;
	}

	/**
	 * @param messages the messages vector to parse
	 * @return TranscriptionMessage with the highest confident or null
	 */
	public static TranscriptionMessage selectHighestConfidence(Vector<TranscriptionMessage> messages)
	{
		// The first message is always selected first. A later message replaces it only when its
		// confidence is strictly greater, so ties keep the earlier message. A null confidence
		// counts as 0. An empty vector returns null. A null vector throws.
		TranscriptionMessage selectedMessage = null;
		// select the message with the highest confidence
		float highestConfidence = 0;
		// keeps the last parsed value when a confidence cannot be parsed
		float confidence = 0;
		for (int i = 0 ; i < messages.size() ; i++)
		{
			TranscriptionMessage message = messages.elementAt(i);
			if (selectedMessage == null)
			{
				try {
				    // If the first message's confidence cannot be parsed, it stays selected and
				    // the bar to beat remains 0.
				    highestConfidence = message.confidence == null ? 0 : Float.valueOf(message.confidence.trim());
				}
				catch (NumberFormatException e)
				{
					System.out.println("NumberFormatException: " + e.getMessage());
				}
				selectedMessage = message;
			}
			else
			{
				try {
				    confidence = message.confidence == null ? 0 : Float.valueOf(message.confidence.trim());
				}
				catch (NumberFormatException e)
				{
					System.out.println("NumberFormatException: " + e.getMessage());
				}
				if (confidence > highestConfidence)
				{
					selectedMessage = message;
					highestConfidence = confidence;
				}
			}
		}


		return selectedMessage;
	}
}
