/**
 * Counts items in two grids of packed ints: a 5-row equipment grid with 3 levels per row, and a
 * 5-row expendables grid with 3 levels in rows 0 and 1 and 2 in rows 2 to 4. Each cell holds a row
 * id in bits 0 to 3, a level in bits 4 to 7 and a count in bits 8 to 15. addItem and useItem find
 * a cell by row and level and change its count, capping at MAX_COUNT or stopping at 0.
 * refreshEquipped and refreshExpendables rebuild equipIds and expendableIds as (row, column) pairs
 * of cells whose count is above zero, with equipCount and expendableCount giving how many pairs
 * are filled, so those lists are current only after a refresh.
 */
class Equipment
{

    public Equipment()
    {
    	
    	// Fifteen rows fit every cell of the 5 by 3 equipment grid, so a full refresh cannot
    	// overrun.
    	equipIds = new int[15][2];

    	// Twelve rows match the expendable cells, 3+3+2+2+2.
    	expendableIds = new int[12][2];
    	
    	//初始化装备栏
        slots = new int[5][];       
        for( byte i = 0; i<5; ++i)
        {
            slots[i] = new int[3];
            for( byte j = 0; j < 3; ++ j)
            {
            	// Each cell starts as id = row, level = column and count 0, so level j of a row
            	// starts in column j, which is where addItem and useItem find it.
            	slots[i][j] = setId(slots[i][j], i);
            	slots[i][j] = setLevel(slots[i][j], j);
            	slots[i][j] = setCount(slots[i][j],0);
            }
            
        }
        
        //初始化消耗品栏
        expendables = new int[5][];
        for(byte i=0; i< 5; ++i)
        {
        	int length = 0;
            // Rows 2 to 4 have no level 2, so addItem with level 2 on those rows returns false.
            if (i < 2)
            	length = 3;
            else
            	length = 2;
            
            expendables[i] = new int[length];
            for(byte j=0; j< length; ++j )
            {
            	expendables[i][j] = setId(expendables[i][j], i);
            	expendables[i][j] = setLevel(expendables[i][j], j);
            	expendables[i][j] = setCount(expendables[i][j], 0);
            }
           

        }
    }
    
    public static final int MAX_COUNT = 99;
 
    public int[][] slots;
    public int[][] expendables;
    public int[][] equipIds;
    public byte equipCount;   
    public int[][] expendableIds;
    public byte expendableCount;
    
    /**
     * id selects the row; the level picks the entry. Returns false when no entry has that level.
     * The count is capped at MAX_COUNT so it stays within its byte.
     */
    public boolean addItem(int id,int level,int delta, boolean isWeapon)
    {
    	int[][] tmpSlots;
    	if (isWeapon)
    		tmpSlots = slots;
    	else
    		tmpSlots = expendables;
    	for(int j=0; j< tmpSlots[id].length;j++)
        {
            if( getLevel(tmpSlots[id][j]) == level )
            {
                // Example: count 97 plus delta 5 gives 102, so the count is set to 99.
                if( getCount(tmpSlots[id][j]) + delta > MAX_COUNT)
                    tmpSlots[id][j] = setCount(tmpSlots[id][j], MAX_COUNT);
                else
                	tmpSlots[id][j] = setCount(tmpSlots[id][j],    getCount(tmpSlots[id][j]) + delta);
              
                return true;
            }
        }

        return false;
    }
    
    public void useItem(int id,int level, boolean isWeapon)
    {
    	int[][] tmpSlots;
       	if (isWeapon)
    		tmpSlots = slots;
    	else
    		tmpSlots = expendables;
       	for(int j=0; j< tmpSlots[id].length;j++)
        {
            if( getLevel(tmpSlots[id][j]) == level)
            {
            	// Using an item at count 0 keeps it at 0, because a count of -1 written by
            	// setCount would read back as 255.
            	int tmpCount = getCount(tmpSlots[id][j]) - 1;
                if( tmpCount < 0)
                	tmpCount = 0;
                tmpSlots[id][j] = setCount(tmpSlots[id][j], tmpCount);
                return;
            }
        }

    }
    
    public void refreshEquipped(Player2 player,byte id)
    {//刷新装备栏
    	System.out.println("---------------------in setCurEquip");
        equipCount = 0;  
        // -1 lists the non-empty cells of all rows; any other id lists only that row, still
        // starting from index 0.
        if (id == -1) {
            for(byte i = 0; i < slots.length; i++) 
            {
                for(byte j = 0; j < slots[i].length; j++)
                {
                    if( getCount(slots[i][j]) > 0 ) 
                    {                      
                        equipIds[equipCount][0] = i;
                        equipIds[equipCount][1] = j;
                        equipCount++;
                    }
                }

            }
        }else {
            for(byte j = 0; j < slots[id].length; j++)
            {
                if( getCount(slots[id][j]) > 0 ) 
                {                      
                    equipIds[equipCount][0] = id;
                    equipIds[equipCount][1] = j;
                    equipCount++;
                }
            }
        }
    }
    

    public void refreshExpendables(boolean flag)
    {
        expendableCount = 0;
        byte rows;
        // true limits the scan to rows 0 and 1, the three-level rows.
        if( flag )
            rows = 2;
        else
        {
            rows = (byte)expendables.length;
            System.out.println("this.m_nExpendable.length is:"+expendables.length);
        }
        for( byte i = 0; i < rows; i++)
        {
            for( byte j = 0; j < expendables[i].length; j++)
            {
                if( getCount( expendables[i][j] ) > 0)
                {
                    expendableIds[expendableCount][0] = i;
                    expendableIds[expendableCount][1] = j;
                    expendableCount++;
                }
            }

        }

    }
    
    //取最后4位
    public int setId(int id,int i){
	    // i must be 0 to 15, or it spills into the level bits.
	    return (id & ~0xf) | i;
	}
	  
	public int getId(int id)
	{
	  return id & 0xf;
	}
	
	  //取 4~7位
	 public int setLevel(int id,int i){
		 return (id & ~0xf0) | (i << 4);
	 }
		  
	public int getLevel(int id){
		return (id & 0xf0)>> 4;
	}
	  
  	//取 8~15位
  	//计数器，最多99个 	        	
	public int setCount(int n,int i){
		// i must stay within 0 to 255, which the cap in addItem keeps; a count of 5 becomes
		// 0x0500.
		return (n & ~0xff00) | (i << 8);
	}
		  
	public int getCount(int id)
	{
		return (id & 0xff00) >> 8;
	}
}
