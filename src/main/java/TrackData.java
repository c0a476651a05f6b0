import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * TrackData
 *
 * Reads track sections from a data stream and decodes them into
 * value tables, a per-column height list and a list of objects
 * sorted by their position along the track.
 */

public class TrackData {

	public static String[] menuLabels = {"Race", "Love meter", "Options", "Help", "Exit game", "", "Sound", "Vibration",
			"Backlight", "", "", "Resume game", "Restart level", "Options", "Exit to main menu", "Exit game", ""};
	public static String[] textStrings = {"Select", "Back", "Select race", "Tracks completed:", "Normal", "Hard", "", "", "", "",
			"Picnic heaven", "Country camp", "Sunny forest", "Mountain lake", "Seaside harbour", "River plaza", "", "",
			"", "", "", "Picnic love:", "Picnic completed!", "Total love:", ""};
	public static String creditsText = "Scooter Lovers \u00a4 \u00a4Get to the picnic spot before it's taken! Collect fruits and perform impressive jumps to boost your Love Meter. Switch to high gear for more speed. Use low gear to clear dangerous curves and accelerate after crashes. \u00a4 \u00a4The scooter accelerates automatically. Use left and right or 4 and 6 to steer, up and down or 5 to switch gears. \u00a4 \u00a4About \u00a4Copyright Example Studio 2003. All rights reserved. \u00a4 \u00a4This game is protected by copyright and is proprietary to Example Studio. Any copying, modification, distribution or public display of this game without the written consent of Example Studio is strictly prohibited. \u00a4 \u00a4Producer: \u00a4Alex Berg \u00a4 \u00a4Technical Director: \u00a4Chris Dale \u00a4 \u00a4Lead Game Designer: \u00a4Jamie Holt \u00a4 \u00a4Programmer: \u00a4Robin Lind \u00a4 \u00a4Graphic Designer: \u00a4Sam Nord \u00a4Kim Fors \u00a4 \u00a4Sound designer: \u00a4Pat Wells \u00a4 \u00a4Post Production: \u00a4Lee Moss \u00a4 \u00a4email: info@ studio.example \u00a4";

	//==========
	// INTERNAL
	//==========

	// Values from the section header
	public int version;
	public int mode;
	public int variant;

	// Decoded value tables
	public TrackTable xTable;
	public TrackTable yTable;
	public TrackTable edgeTable;
	public TrackTable heightTable;
	public TrackTable tunnelLayer;
	public TrackTable surfaceTable;
	public TrackTable blockTable;
	public TrackTable objectTable;

	// One value per column
	public byte[] heights;
	public int[][] objects;
	public int position;
	// Search start for objectsInColumn
	private int cursor;

	//===============
	// CONSTRUCTORS
	//===============

	/**
	 * Loads track data from the input stream and decodes it to the tables.
	 * @param input InputStream
	 * @param chunks int
	 */
	public TrackData(InputStream input, int chunks)
	{
		DataInputStream data = new DataInputStream(input);

		// i starts at -1 with post-increment, so chunks + 1 sections are read. For example, chunks
		// 0 reads one section. Each section replaces the tables of the one before.
		int i = -1;

		while (i++ < chunks) {
			readSection(data);
		}

		try {
			input.close();
		} catch (Exception e) {}

		// Find the end of the x table
	    while (xTable.valueAt(position++, false) != 0) {
				}
	}

	public void finishLoad()
	{
		// Heights below -50 are raised by 64. The tables are reset so seeks start again from the
		// first column.
		cursor = 0;
		for (int i = 0; i < heights.length; i++)
			if (heights[i] < -50) 
				heights[i] += 64;
		xTable.reset();
        yTable.reset();
        edgeTable.reset();
        heightTable.reset();
        tunnelLayer.reset();
		surfaceTable.reset();
		blockTable.reset();
		objectTable.reset();
	}
	
	//===================
	// UTILITY FUNCTIONS
	//===================

	/**
	 * Reads one track section from the data stream and decodes it.
	 * @param data DataInputStream
	 */
	private void readSection(DataInputStream data)
	{

		int[] xNodes;

		int spikes;

		try {

			// Read header
			int header = data.readInt();
			// spikes is the number of type-0 objects passed to generateObjects.
			spikes = data.readInt();
		
			// Bits 0 to 7 hold the variant, bits 8 to 15 the mode, and the top 16 bits the
			// version. The shift keeps the sign.
			variant = header & 0xFF;	
			mode = (header & 0xFF00) >> 8;		
			version = header >> 16;	
			int length = 0;

			// Read node count
			xNodes = new int[data.readShort() - 1];

			int[] yNodes = new int[xNodes.length];
			int[] edgeNodes = new int[xNodes.length];

			for (int i = 0; i < xNodes.length; i ++) {
				// Upper bits hold the column count of the node, lower bits the value

				int xNode = data.readInt();
				int yEdgeNode = data.readInt();

				int columnCount = 0;

				columnCount += xNode >> 12;

				// The column count moves to bit 20 and up. The low 12 bits of xNode are the x value,
				// and yEdgeNode splits into a y half (high 16 bits) and an edge half (low 16 bits).
				columnCount = columnCount << 20;

				length += xNode >> 12;

				xNode = xNode & 0xFFF;

				xNodes[i] = columnCount | xNode;					
				yNodes[i] = columnCount | (yEdgeNode >> 16);				
				edgeNodes[i] = columnCount | (yEdgeNode & 0xFFFF);
			}

			xTable = buildTable(xNodes);
			yTable = buildTable(yNodes);
			edgeTable = new TrackTable(edgeNodes);
			heights = new byte[length];
			for (int i=0; i < length; i++)
				heights[i] = -5;

			int columnDelta;
			
			for (int j = 0; j < length; j += columnDelta) {
				columnDelta = 1;
				// x values are centred on 0x100. Deltas of -0x100 and -0xFF (raw 0 and 1) end a
				// run.
				int deltaX = xTable.valueAt(j, false) - 0x100;
				int max = 0;
				
				// find the largest x change in a run of changes with the same sign
				if (Math.abs(deltaX) > 0) {
					max = deltaX;
					boolean sameSign = true;	
					while (sameSign) {
						deltaX = xTable.valueAt(j+(columnDelta++), false) - 0x100;
						if (deltaX == -0x100 || deltaX == -0xFF || deltaX == 0)
							sameSign = false;
						else if  ((max < 0 && deltaX > 0) || (max > 0 && deltaX < 0)) 
							sameSign = false;
						else {
							if (deltaX != 0 && Math.abs(deltaX) > Math.abs(max))
								max = deltaX;
						}
					}
				}
				
				// out-of-range indexes are ignored
				int warningColumn = (j)-10;
				try {
					// |max| >= 30 marks ±2 and >= 15 marks ±1. Smaller values leave the -5
					// default.
					if (max == -0x100 || max == -0xFF || max == 0) {}
					else if (max <= -30)
						heights[warningColumn] = -2;
					else if (max <= -15)
						heights[warningColumn] = -1;
					else if (max >= 30)
						heights[warningColumn] = 2;
					else if (max >= 15)
						heights[warningColumn] = 1;											
				} catch (Exception e) {}

			}

		
			// Read height table
			int[] heightEntries = new int[data.readShort() - 1];
			for (int i = 0; i < heightEntries.length; i ++) {
					heightEntries[i] = data.readInt();
				}
				heightTable = new TrackTable(heightEntries);

			// Read tunnel table
			int[] tunnelEntries = new int[data.readShort() - 1];
			for (int i = 0; i < tunnelEntries.length; i ++) {
					tunnelEntries[i] = data.readInt();
			}
			tunnelLayer = new TrackTable(tunnelEntries);

			// 'surfaceTable'
			int[] surfaceEntries = new int[data.readShort() - 1];
			for (int i = 0; i < surfaceEntries.length; i ++) {
					surfaceEntries[i] = data.readInt();
			}
			surfaceTable = new TrackTable(surfaceEntries);

			// 'blockTable'
			int[] blockEntries = new int[data.readShort() - 1];
			for (int i = 0; i < blockEntries.length; i ++) {
					blockEntries[i] = data.readInt();
			}
			blockTable = new TrackTable(blockEntries);

			
			// 'objectTable'
			int[] objectEntries = new int[data.readShort() - 1];
			for (int i = 0; i < objectEntries.length; i ++) {
					objectEntries[i] = data.readInt();
						
			}
			objectTable = new TrackTable(objectEntries);

			
			// Clear the height marker at object positions
			for (int j = 0; j < length; j++) {
				
				// A column with an object gets height 0. If that column is already marked, the
				// mark goes one column earlier.
				if (objectTable.valueAt(j, false) != 0)
				 {
					try {
					if (heights[(j)-10] != -5) {
						 heights[(j)-10-1] = 0;
					} else 
						 heights[(j)-10] = 0;
					} catch (Exception jj) {}
				}
			}

			// Now create the object list
			generateObjects(spikes, length);
			
			// Sorting by y lets objectsInColumn stop at the first object past the column.
			sortObjects(objects, 0, objects.length - 1);

			cursor = 0;

		} catch (Exception e) { }
	}

	/**
	 * Builds a table from node values, adding linearly interpolated
	 * values between nodes with different values.
	 * @param data int[]
	 * @return TrackTable
	 */
	private TrackTable buildTable(int[] data)
	{
			Vector list = new Vector();
			int i = 0;

			while (i < data.length - 1) {

				// Parse node values
				int value = data[i] & 0xFFF;
				int nextValue = data[i + 1] & 0xFFF;

				int steps = 0;

				// Interpolate between nodes with different values,
				// otherwise keep the node as it is
				if (nextValue != value) {

					// Number of interpolation steps
					steps = (data[i] & 0xFFF00000) >> 20;

					int step = 0;

					// Add new interpolation points
					while (step < steps) {
							int interpolated = value+(((nextValue-value)<<8) * step / steps >> 8);
						list.addElement(new Integer(0x100000 | interpolated & 0xFFF));
						step++;
					}
				} else {
					list.addElement(new Integer(data[i]));
				}

				i++;
			}

			int[] entries = new int[list.size()];
			for (i = 0; i < list.size(); i++) {
				entries[i] = ((Integer) list.elementAt(i)).intValue();
			}

			list = null;

		return new TrackTable(entries);
	}
	
	/**
	 * Returns the objects in the given column. The search starts at the
	 * saved cursor and stops after the column; with setCursor the cursor
	 * is moved to the first object found.
	 */
	public Vector objectsInColumn(int column, boolean setCursor) {
		
		
		Vector found = new Vector();

		int cursor = this.cursor;
		boolean write = true;
		boolean save = false;
		int objectColumn;
				
		while (write && cursor < objects.length) {

			// The column is y / 40. This relies on objects being sorted by y.
			objectColumn = objects[cursor][1] / 40;
			
			if (objectColumn == column) {
				
				found.addElement(objects[cursor]);
				if (setCursor && !save)
				{	
					this.cursor = cursor;
					save = true;
				}
			}
			else if (objectColumn > column) write = false;
			cursor++;

		}
		
		return found;
	}

	 /**
	  * The first spikes rows are type 0, with x from 3328 to 5887. The next 40 rows are types 1 to
	  * 3, with x from 0 to 2559. Either x may be negated.
	  */
	 private void generateObjects(int spikes, int length)
    {
        int x = 0;
        int y = 0;
        objects = new int[spikes+40][5];
        for (int i=0;i<spikes+40;i++)
        {
            boolean ok = false;
            while (!ok)
            {
                ok = true;

					if (i<spikes) 
                     x = 3328+ RandomSource.nextRandom()%(5*4*128);

                else
                    x = RandomSource.nextRandom()%(5*4*128);

                if (RandomSource.nextRandom()%2 ==0) x = -x;

				y = RandomSource.nextRandom()%(length*40);

                // snap to a column and avoid columns already used
                if (version != 1)
                {
                    y = (y / 40) * 40;
                    if (i>0)

                        for (int z=i-1;z>=0;z--)
                            if (objects[z][1] == y && objects[z][4]==0) { ok = false; break;}
                }
                if (ok) 
                {
				  if (i < spikes)
                        ok = isValidSpot(x,y);
                }
            }

            objects[i][0] = x;
            objects[i][1] = y;
            if (i < spikes) {
                objects[i][4] = 0;
			}
            else
                objects[i][4] = 1 + RandomSource.nextRandom()%3;
        }

    }

    private boolean isValidSpot(int x, int y)
    {

        int type;

		// The high byte of the block value applies for negative x and the low byte otherwise.
		// Types 0, 64 and 65 and nonzero heights reject the spot.
		if (x < 0) type = (blockTable.valueAt(y/40, false) & 0xFF00) >> 8;
		else type = blockTable.valueAt(y/40, false) & 0xFF;

        if (type == 0 || type == 64 || type == 65) return false;
  	   if (heightTable.valueAt(y/40, false) != 0) return false;
		

        return true;
    }

    /**
     * In-place quicksort on column [1] over rows l to r inclusive.
     */
    private void sortObjects(int[][] rows, int l, int r)
    {
        int i = l;
        int j = r;
        if( r > l )
        {
            int m = (l+r) >> 1;
            int x = rows[m][1];

            while( i <= j )
            {
                while( i < r && rows[i][1] < x ) i++;
                while( j > l && rows[j][1] > x ) j--;

                if( i <= j)
                {
                    int[] swap = rows[j];
                    rows[j] = rows[i];
                    rows[i] = swap;
                    i++;
                    j--;
                }

            }

            if( l < j) sortObjects(rows, l, j);
            if( i < r) sortObjects(rows, i, r);
        }
    }

}
