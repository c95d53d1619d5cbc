import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * In collision code height runs along y and width along x; tiles are 16 pixels.
 */
public class MapSprite {
	public int kind;
	public byte height;
	public byte width;
	public int posX;
	public int posY;
	public int extra;
	public int spriteId;
	public byte direction;
	public byte animFrame;
	public byte state;
	public byte actionType;
	public Random random;
	public boolean blocking;
	
	public MapSprite(){
		this.direction= 0;
		random = new Random();
	}
	
	public MapSprite(int kind,byte width,byte height,int x,int y,byte direction,byte state,byte actionType){
		this.direction= 0;
		this.kind = kind;
		this.height = height;
		this.width = width;
		this.posX = x;
		this.posY = y;
		this.direction = direction;
		
		this.spriteId = kind;
		this.animFrame = state;
		this.random = new Random();
		this.state = state;
		this.blocking = false;
		this.actionType = actionType;
		
		// These kinds get the wider collision limit in overlapsY.
		if( (this.kind >= 19 && this.kind <= 21)||
			(this.kind >= 29 && this.kind <= 46) ||
			(this.kind == 48) ||
			(this.kind == 49) ||
			(this.kind == 50) ||
			(this.kind == 51) ||
			(this.kind == 52) ||
			(this.kind == 53) ||
			(this.kind == 54)) 
		{
			this.blocking = true;
		}
		
		// Related kinds share one sprite id.
		if(this.kind >= 11 && this.kind <= 13) {
			this.spriteId = 11;
		} else if( this.kind == 1 || this.kind == 6 ) {
			this.spriteId = 1;
		} else if( this.kind == 9 || this.kind == 10 ) {
			this.spriteId = 9;
		} else if( this.kind == 50 || this.kind == 51) {
			this.spriteId = 50;
		} else if( this.kind == 17 || this.kind == 18 ) {
			this.spriteId = 17;           
		}
	}
	
	/**
	 * True if a 4-pixel step in the current direction stays inside the map and touches no tile
	 * with a negative value. Only the lower half of the sprite (from y + height/2) is tested.
	 */
	public boolean canMove() 
	{
		int startRow = (posY + (height >> 1)) / 16;
		// The -2 keeps an edge lying on a tile boundary out of the next tile: x = 32, width = 16
		// gives endCol (46)/16 = 2, not 3.
		int endRow = (posY + height - 2) / 16;
		int startCol = posX / 16;
		int endCol = ((posX + width) - 2) / 16;
		
		switch( direction) {
			case 0: // up
			{
				if( posY - 4 <= 0)
					return false;
				
				for(int i = startCol; i <= endCol; ++i ) {
					if( GameData.mapTiles[ ( posY + ( height >> 1 ) - 4 ) / 16*GameData.mapWidths[ GameCanvas.mapIndex ] + i ] < 0 ){
						return false;
					}
				}
				break;
			}
			
			case 1: // down
			{
				if( posY + height + 4 >= GameData.mapRows[ GameCanvas.mapIndex ] * 16 ){
					return false;
				}
				
				for(int i = startCol; i <= endCol; ++i ) {
					if( GameData.mapTiles[ (posY + height +4 - 2)/ 16*GameData.mapWidths[GameCanvas.mapIndex] + i] < 0) {
						return false;
					}
				}
				break;
			}
			
			case 2: // left
			{
				if( posX - 4 <= 0) {
					return false;
				}
				
				for(int i = startRow; i <= endRow; ++i) {
					if( GameData.mapTiles[i*GameData.mapWidths[GameCanvas.mapIndex] + (posX-4)/16] < 0)
					{
						return false;
					}
				}
				break;
			} 
			
			case 3: // right
			{
				if( posX + width + 4 >= GameData.mapWidths[GameCanvas.mapIndex]*16) {
					return false;
				}
				
				for( int i = startRow; i <= endRow; ++i ) {
					if( GameData.mapTiles[i*GameData.mapWidths[GameCanvas.mapIndex] + (posX + width + 4 -2)/16] < 0 )  
					{
						return false;
					}
				}
				break;
			}
		}

		return true;
	}
	
	public boolean overlapsX(MapSprite m,int nx){
		// + binds before >>, so the limit is (w + m.w)/2: two sprites 16 wide overlap when their
		// centres are under 16 apart.
		if(Math.abs(nx+(width>>1) - (m.posX + (m.width>>1))) < (this.width+m.width>>1)){
			return true;
		}
		return false;
	}
	
	public boolean overlapsY(MapSprite m,int ny){
		int distance;
		// Compares points three quarters of the way down; the limit is (h + m.h)/4, which is 8 for
		// two sprites 16 tall.
		distance = Math.abs(ny + (height >> 1) + (height >> 1 >>1) - (m.posY + (m.height>>1) + (height >> 1 >> 1)) );
		int limit = height + m.height >> 1 >> 1;
		if( m.blocking )
		{
		    // Against a blocking sprite, its centre is used and the limit becomes (h/2 + m.h)/2,
		    // which is 12 for two sprites 16 tall.
		    distance = Math.abs(ny + (height >> 1) + (height >> 1 >>1) - (m.posY + (m.height>>1)) );
			limit = (height >> 1) + m.height >> 1;
		}
		if(distance < limit ) {
			return true;
		}
		return false;
	}
	
	/**
	 * False if a 4-pixel step in the current direction would overlap nearby on both axes.
	 */
	public boolean isClearOf(MapSprite nearby) {
		switch( direction ) {
			case 0 :
			{
		    	if( this.overlapsX(nearby, this.posX) && this.overlapsY(nearby, this.posY - 4 ) ) {
		    		return false;
		    	}
			    break;
			}

			case 1:
			{
		    	if( this.overlapsX(nearby, this.posX) && this.overlapsY(nearby, this.posY + 4)) {
		    		return false;
		    	}
			    break;
			}
			
			case 2:
			{
		    	if( this.overlapsX(nearby, this.posX - 4) && this.overlapsY(nearby, this.posY)) {
		    		return false;
		    	}
		    	break;
			}
			
			case 3:
			{
		    	if( this.overlapsX(nearby, this.posX + 4)&& this.overlapsY(nearby,this.posY)) {
		    		return false;
		    	}
		    	
		    	break;
			}
		}

		return true;	
	}

	/**
	 * Returns {row, col}. Moving up or left rounds up instead of down: y = 17 gives row 2.
	 */
	public int[] tileIndex(int nx,int ny){
		switch(this.direction) {
			case 0: 
			{
				ny += 15;
		    	break;
			}
			
			case 2: 
			{
		    	nx += 15;
		    	break;
			}
		}
	    
		int ty = ny / 16;
		int tx = nx / 16;
		
		return new int[] {ty, tx};
	}
	public void draw(Graphics g) {
		int transform = 0;
		int frame = 0;
		int imageIndex = 0;
		
		// -1 and 0 draw nothing. 8 and 10 fall through to 11, and 9 falls through to 12. Other
		// values keep image 0 and frame 0.
		switch( actionType ) {
			case -1: { 
				return;
		    }
			
			case 0: { 
	 			return;
		    }
			
			case 1: { 
		    	imageIndex = 0;
		    	frame = 5;
		    	break;
			}
			
			case 2: { 
		    	imageIndex = 0;
		    	frame = 6;
		    	break;
			}
		    
			case 3: { 
		    	imageIndex = 1;
		    	frame = 7;
		    	break;
			}

			case 4: { 
		    	imageIndex = 1;
		    	frame = 8;
		    	break;
			}
		
			case 5: { 
		    	imageIndex = 1;
		    	frame = 9;
		    	break;
			}
		
			case 6: { 
		    	imageIndex = 1;
		    	frame = 10;
		    	break;
			}
		
			case 7: { 
		    	imageIndex = 5;
		    	frame = 11;
		    	break;
			}

			case 8: {}
		
			case 10: {}
			
			case 11: { 
				imageIndex = 3;
				frame = 14;
				break;
			}

			case 9: {}
			
			case 12: { 
				imageIndex = 4;
				frame = 18;
				break;
			}
		}
		
		
		
	    // After this, spriteSlots is read at imageIndex - 1 while widths is read at imageIndex.
	    imageIndex++;
	    
	    byte image = ImageBank.spriteSlots[ GameCanvas.mapIndex ][imageIndex - 1];
	
	     int i;
	    
	    // facing right: mirror the frame horizontally
	    if( this.direction == 3) {
	    	// A mirrored frame needs its source x measured from the right edge of the image.
	    	i = ImageBank.widths[imageIndex] - GameData.frameX[frame] - GameData.frameWidths[frame];
	    	transform = ImageBank.flipHorizontal;
		} else {
			i = GameData.frameX[frame];
	  	}
    
  	
	  	g.setColor(0,0,0);
	  	// Label 12 pixels above the sprite, centred on it.
	  	GameCanvas.drawOutlinedString(g,GameData.actionLabels[ this.actionType ],this.posX - GameCanvas.cameraX + (this.width >> 1),this.posY - GameCanvas.cameraY - 12,96,50,0,255,255,255,Graphics.TOP|Graphics.HCENTER);

	    ImageBank.drawFrame(image, g, this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY,i,GameData.frameY[frame],GameData.frameWidths[frame],GameData.frameHeights[frame],Graphics.TOP|Graphics.LEFT,transform);
	}
  	
  	/**
  	 * Own sprite id unless state is 0, then the other sprite's id.
  	 */
  	public int pickSprite(MapSprite m){
  		if( this.state != 0 ) {
  			return this.spriteId;
  		}
  		
  		return m.spriteId;
  	}
}
