/*
 * Holds the state of one grid square. Identity and grid coordinates are set once by the
 * constructor. Screen positioning is reset by clearGridSquare_Positioning. Rendering, image,
 * animation and effect fields are reset by clearGridSquare_Temporary. The constructor runs both
 * resets, so a new square starts with zero position, unit sizes and scales, full alpha and no
 * images.
 */
package uk.co.zalnovik.fireballUI;

public class GridSquareBase
{
	// Constants
	public static final int SQUARE_TYPE_SPACE = 0;
	public static final int SQUARE_TYPE_BOARD = 1;
	public static final int SQUARE_TYPE_BUTTON = 2;
	/**
	 * Same -1 that clearGridSquare_Temporary writes into every image ID field.
	 */
	public static final int SQUARE_NO_IMAGE = -1;
	
	// Rendering information (screenspace only)
	public short posX;
	public short posY;
	public short sizeX;
	public short sizeY;

	public short gridPosX, gridPosY; 

	public short id; // the internal index in the datastructure

	// Adjustable Input Flags
	public short estateX, estateY;

	public short extraSizeX, extraSizeY;
	public short extraShiftX, extraShiftY; 

	public boolean needsRendering;
	public short baseAlpha, overlayAlpha, floaterAlpha, extraAlpha;
	public short baseImageID, overlayImageID, floaterImageID, highlightImageID;
	public short floaterTypeID;
	public short extraImageID;

	// Animation contents
	public boolean beingAnimated;
	public short animStartX, animStartY;
	public short animShiftY, animShiftX;
	public boolean forceRenderLast;

	public short forceRenderOrder;

	public short frameAnimOffset;
	
	// Effects positioning and rotation
	public short floaterShiftX, floaterShiftY;
	public float scaleX, scaleY, floaterRotation, floaterRotation_Fixed;
	

	// generic constructor
	public GridSquareBase(short aIdIn, short aGridPosX, short aGridPosY, short aEstateXIn, short aEstateYIn)
	{
		clearGridSquare_Positioning();
		clearGridSquare_Temporary();
		
		id = aIdIn;
		estateX = aEstateXIn;
		estateY = aEstateYIn;
		gridPosX = aGridPosX;
		gridPosY = aGridPosY;
	}


	public void clearGridSquare_Positioning()
	{
		posX = posY = 0;
		// Sizes reset to 1 rather than 0, the same unit default as the scales.
		sizeX = sizeY = 1;
		
		extraSizeX = extraSizeY = 1;
		extraShiftX = extraShiftY = 0; 
	}
	
	// always called by the constructor
	public void clearGridSquare_Temporary()
	{
		needsRendering = true; // true on (re-)generation
		
		// 255 is the highest 8-bit alpha, so all four layers start fully opaque.
		floaterAlpha = extraAlpha = baseAlpha = overlayAlpha = 255;

		// Every image and type ID returns to -1, the SQUARE_NO_IMAGE value.
		baseImageID = overlayImageID = floaterImageID = highlightImageID = -1; floaterTypeID = -1; extraImageID = -1;

		beingAnimated = false;
		forceRenderLast = false;
		forceRenderOrder = 0;
		
		frameAnimOffset = 0;

		floaterShiftX = floaterShiftY = 0;
		scaleX = scaleY = 1;
		floaterRotation = floaterRotation_Fixed = 0;
	}

}
