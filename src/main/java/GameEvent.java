/*
 * Loads a numbered script from the packed resource /res/sc.bin and steps through it one line at a
 * time. readScript maps a script id through scriptTable to a block index, reads that block using
 * sizes and offsets, and splits the decoded text into lines; load and reset install those lines
 * and rewind. Each next call parses the line at lineIndex into a numeric code and '#'-separated
 * arguments, fills the fields for that code and sets command, paused and hasNext for the caller to
 * act on. lineIndex, args and commandCode are static, so all instances share one read position and
 * argument set.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class GameEvent{
    public int scriptId;
    public byte scriptType;
    public byte portrait;
    public short delay;
    
    public byte targetMap;
    public byte callId;
    public byte monsterId;
    
    public int targetX;
    public int targetY;
    
    private Vector lines;
    public static short lineIndex = 0;
    private Vector tokens;
    public static String[] args;
    
    public String[] textChunks;
    public byte page;
    public byte chunkCount;
    
    public boolean paused = false;
    public boolean hasNext = true;
    
    public byte command = -1;
   
    
    public static final byte NONE = -1;
    public static final byte JUMP = 0;
    public static final byte FLAG = 4;
    public static final byte TEXT = 1;
    public static final byte ANIM = 2;
    public static final byte WAIT = 3;

    public static int commandCode;
	/**
	 * Byte length of each script block in /res/sc.bin, indexed by scriptTable row.
	 */
	int[] sizes ={
			712,104,580,512,
			356,1348,582,86,
			198,226,198,600,
			116,562,36,280,
			1458,488,440,52,
			28,28,78,28,
			24,82,80,28,
			26,28,26,26,
			28,26,28,26,
			30,30,14,132,
			398,456,250,142 
	};
	
	/**
	 * Start of each block; each entry is the previous one plus its size, e.g. 712 + 104 = 816.
	 */
	int[] offsets = {
			0,712,816,1396,
			1908,2264,3612,4194,
			4280,4478,4704,4902,
			5502,5618,6180,6216,
			6496,7954,8442,8882,
			8934,8962,8990,9068,
			9096,9120,9202,9282,
			9310,9336,9364,9390,
			9416,9444,9470,9498,
			9524,9554,9584,9598,
			9730,10128,10584,10834
	};
	
	/**
	 * Rows pair an index with a script id; readScript searches the second column for the id and
	 * uses the row index into sizes and offsets.
	 */
	int[][] scriptTable = {
			{0,1},{1,2},{2,3},{3,4},
			{4,7},{5,8},{6,9},{7,11},
			{8,14},{9,15},{10,16},{11,17},
			{12,19},{13,20},{14,21},{15,22},
			{16,23},{17,24},{18,25},{19,27},
			{20,29},{21,30},{22,31},{23,32},
			{24,33},{25,34},{26,35},{27,36},
			{28,37},{29,38},{30,39},{31,40},
			{32,41},{33,42},{34,43},{35,44},
			{36,45},{37,46},{38,48},{39,49}, 
			{40,50},{41,52},{42,53},{43,54}
	};
	
    /**
     * Leaves scriptId and scriptType at 0 and lines empty, so next has no lines to run until load
     * is called.
     */
    public GameEvent()
    {
        lines = new Vector();
        tokens = new Vector();
    }
    
    /**
     * Stores the ids only; the script is read by reset or load.
     */
    public GameEvent(byte scriptType,int scriptId)
    {
        this.scriptType = scriptType;
        this.scriptId = scriptId; 
        
        lines = new Vector();
        tokens = new Vector();
    }
    
    public void reset()
        throws Exception
    {
        // Clears the old vector before readScript replaces it; if readScript throws, lines stays
        // empty while paused and hasNext keep their old values.
        lines.removeAllElements();
          
        lineIndex = 0;
        lines = readScript(scriptId);
      
        paused = false;
        hasNext = true;
    }
    
    public void load(byte scriptType,int scriptId)
        throws Exception
    {
        this.scriptType = scriptType;
        this.scriptId = scriptId;
        
        lines.removeAllElements();
        
        lineIndex = 0;
        lines = readScript(this.scriptId);
        
        paused = false;
        hasNext = true;
    }
    
    public Vector readScript(int id)
        throws Exception
    {
        int notFound = 1;
        byte index;
        for( index = 0; index < scriptTable.length; index++ )
            if( scriptTable[index][1] == id )
            {
            	// id now holds the row index, e.g. script 7 is row 4, read as 356 bytes at offset
            	// 1908.
            	id = index;
                notFound = 0;
                break;
            }

        
        if( notFound != 0)
        {
            throw new Exception("have not that script!!");
        }
        
        byte[] data = new byte[ sizes[id] ];
        DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream("/res/sc.bin"));
        in.skipBytes(offsets[id]);
        // readFully throws if fewer than sizes[id] bytes remain after the skip.
        in.readFully(data);
        in.close();
        in = null;
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer();
        int j = 0;
        // UTF-16LE text, one script line per CR/LF pair
        for( int l = 0; l < data.length; l += 2 )
        {
            // The low byte comes first; masking each byte stops sign extension from setting the
            // upper bits.
            char c = (char)((data[l + 1] << 8) & 0xff00 | (data[l] & 0xff));
            
            if( c == '\r' || c == '\n' )
            {
            	
                vector.addElement(stringbuffer);
                
                stringbuffer = new StringBuffer();
                // Skips the character after a break unread, so each break must be two characters
                // long.
                l += 2;
                
            } else {
            	stringbuffer.append(c);
            }
        }
        
        // Keeps a last line that has no trailing break.
        if( stringbuffer.length() > 0 ) {
            vector.addElement(stringbuffer);
        }
        
        stringbuffer = null;
        return vector;
    }
    
    public void next()
    {
    	commandCode = 0;
        int start = -1;
        hasNext = true;
        
        command = -1;
        // Past the last line, command stays -1 and hasNext is false.
        if( lineIndex >= lines.size() )
        {
            hasNext = false;
            return;
        }
        
        tokens.removeAllElements();
        
        String s = lines.elementAt(lineIndex).toString();
        
        if( s.startsWith("#") )
            s = s.substring(1);
        if( s.endsWith("#") )
            s = s.substring(0,s.length() - 1);
        
        // "#1#3#abc#" gives tokens 1, 3, abc.
        int end;
        while( (end = s.indexOf("#",start + 1)) != -1 )
        {
            tokens.addElement(s.substring(start + 1, end));
            start = end;
        }
        
        tokens.addElement(s.substring(start + 1,s.length()));      
        
        // The first token is the command code; the rest become args, shared statically with
        // callers.
        args = new String[ tokens.size() - 1];
        int i = 0;
        commandCode = Integer.parseInt(tokens.elementAt(0).toString());
        
        for( i = 1; i < tokens.size(); i++ )
        {
            args[i - 1] = tokens.elementAt(i).toString();
        }

         // Codes not listed leave command at -1 and lineIndex unchanged.
         switch( commandCode )
        {
            case -2: 
              
                paused = true;
                lineIndex++;
               
                break;
                
            case -1: 
               
                lineIndex++;
                hasNext = false;
                                 
                break;
                          
            case 0: 
               
                lineIndex = (short)Integer.parseInt(args[GameCanvas.eventFlags[scriptType]]);
                break;
                
            case 1: 
                
                command = 0;
                portrait = Byte.parseByte(args[0]);
                
                //作用是限制字符串长度，每行最多8
                page = 0;
                // Splits the text into 8-character chunks, rounding up: 19 characters give 3
                // chunks (0 to 7, 8 to 15, 16 to 18) and chunkCount = 2 pairs. The text must be
                // non-empty, or textChunks has no slot for the final assignment.
                byte b = (byte)( (args[1].length() + 8 - 1) / 8);
                textChunks = new String[b];
                
                byte chunk;
                for( chunk = 0; chunk < textChunks.length - 1; chunk++ )
                {
                    textChunks[chunk] = args[1].substring( chunk * 8 ,chunk * 8 + 8);
                }
               
                textChunks[chunk] = args[1].substring( chunk * 8 ,args[1].length());
                chunkCount = (byte)( (b + 2 - 1) / 2);
                
                lineIndex++;
               
                break;
                
            case 2: 
                {
                    // Target map and x, y come from args[0], args[1] and args[2].
                    command = 1;
                    targetMap = Byte.parseByte(args[0]);                   
                    targetX = Integer.parseInt(args[1]);
                    targetY = Integer.parseInt(args[2]);
                   
                    lineIndex++;
                    
                } 
               
                break;
            // Codes 3, 4 and 5 set command 4, 2 and 3 respectively, each reading its id from
            // args[0].
            case 3:
                command = 4;
                monsterId = Byte.parseByte(args[0]);
                
                lineIndex++;
                break;
            case 4:
                command = 2;
                callId = Byte.parseByte(args[0]);
                
                lineIndex++;
                break;
            // lineIndex is not advanced, so calling next again runs this line again.
            case 5: 
                command = 3;
            	callId = Byte.parseByte(args[0]);
                
            	break;
        }
    }      
}
