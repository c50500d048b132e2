/*
 * Loads triangle meshes from resource files, caches them by path, and builds small procedural
 * meshes for boxes, sprites and tracks. A mesh keeps indexed positions of three shorts per vertex
 * and a triangle index list, while its uvs hold two shorts per index so they match the flat output
 * of translateVertices. load creates each mesh once through the private constructor, which parses
 * the file with readMesh and then expands the uvs. transform returns a rotated copy that shares
 * the index and uv arrays, and clearCache nulls the arrays of every cached mesh before emptying
 * the cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TriMesh {
	/**
	 * Subtracted from edge and end coordinates in buildSprite and createTrack, so an edge at 10
	 * becomes 2.
	 */
	public static short offset = 8;
	private short[] vertices;
	public short[] uvs;
	private short[] triangles;
	/**
	 * Snap targets in degrees for snapAngle.
	 */
	public static int[] angles = { 0, 90, 180, 270, 360 };
	/**
	 * Keyed by resource path; load creates it with capacity 79.
	 */
	public static Hashtable cache;
	/**
	 * Lazily set to the class of java.lang.System and used only to open resource streams.
	 */
	public static Class resourceClass;

	private TriMesh(String meshPath) {
		DataInputStream inputStream=null;
        try {
        	inputStream=new DataInputStream(
        			((resourceClass==null)?(resourceClass=classForName("java.lang.System")):resourceClass).getResourceAsStream(meshPath));
        	readMesh(inputStream);
		}catch(Exception e) {
			DebugLog.logException(e);
			DebugLog.log("wMeshBuffer");
		}finally {
			if(inputStream!=null) {
				try {
					inputStream.close();
				}catch(IOException e) {
				}
			}
		}
        // Replaces per-vertex uvs with per-index uvs, so corner i takes the pair of vertex
        // triangles[i]; for example, indices {0,1,2,2,1,3} give 12 shorts, with the pairs of
        // vertices 1 and 2 each copied twice.
        int indexCount=triangles.length;
        if (uvs != null) {
			short[] cornerUvs= new short[indexCount * 2];
			for (int i = 0; i < indexCount; i++) {
				int uvIndex = triangles[i] * 2;
				cornerUvs[i * 2 + 0] = uvs[uvIndex + 0];
				cornerUvs[i * 2 + 1] = uvs[uvIndex + 1];
			}
			uvs = null;
			uvs = cornerUvs;
		}
	}

	public final TriMesh transform(float rotateRoll, float rotatePitch, float rotateYaw) {
		float roll = snapAngle(rotateRoll);
		float pitch = snapAngle(rotatePitch);
		float yaw = snapAngle(rotateYaw);
		// Each angle snaps to a multiple of 90 when within 2 degrees, so 1.5 becomes 0 and 89
		// becomes 90 while 92 stays 92. Only all-zero angles return this instance, and 360 is
		// still applied.
		if (roll == 0.0F && pitch == 0.0F && yaw == 0.0F)
			return this;
		Rotation rotation = Assets.newTransform();
		// Rotations run in X, Y, Z call order, and a zero angle skips its call.
		if (roll != 0.0F)
			rotation.rotateX(roll);
		if (pitch != 0.0F)
			rotation.rotateY(pitch);
		if (yaw != 0.0F)
			rotation.rotateZ(yaw);
		// Only vertices is new, so writes to triangles or uvs affect both meshes.
		TriMesh rotatedMesh = new TriMesh();
		rotatedMesh.triangles = triangles;
		rotatedMesh.uvs = uvs;
		rotatedMesh.vertices = new short[vertices.length];
		Vector3 vertex = new Vector3();
		int indexCount = triangles.length;
		// The loop walks indices, so a vertex shared by several triangles is rewritten with the
		// same result, and a vertex used by no triangle stays 0.
		for (int i = 0; i < indexCount; i++) {
			int vertexIndex = triangles[i] * 3;
			vertex.set(vertices[vertexIndex], vertices[vertexIndex + 1], vertices[vertexIndex + 2]);
			vertex.transform(rotation);
			// Rounded results are narrowed to short.
			rotatedMesh.vertices[vertexIndex + 0] = (short) MathUtil.round(vertex.x);
			rotatedMesh.vertices[vertexIndex + 1] = (short) MathUtil.round(vertex.y);
			rotatedMesh.vertices[vertexIndex + 2] = (short) MathUtil.round(vertex.z);
		}

		return rotatedMesh;
	}

	private TriMesh() {
	}

	public static void clearCache() {
		if (cache == null)
			return;
		// Cached meshes lose their arrays even while callers still hold them; copies made by
		// transform are not cached and keep their own array references.
		Enumeration elements = cache.elements();

		TriMesh mesh;
		while (elements.hasMoreElements()) {
			mesh = (TriMesh) elements.nextElement();
			mesh.releaseData();
		}
		cache.clear();
	}

	public static TriMesh load(String meshName) {
		TriMesh mesh;
		if (cache == null)
			cache = new Hashtable(79);
		// Repeated loads of one path return the same shared instance.
		mesh = (TriMesh) cache.get(meshName);
		if (mesh == null) {
			mesh = new TriMesh(meshName);
			cache.put(meshName, mesh);
		}

		return mesh;
	}

	private void releaseData() {
		vertices = null;
		uvs = null;
		triangles = null;
	}

	private void readMesh(DataInputStream inputStream) throws Exception {
		// Layout as big-endian shorts: vertex count, count*3 positions, count*2 uvs, count*3
		// shorts that are discarded, then the face count and, for each face, its vertex count and
		// indices.
		short vertexCount=inputStream.readShort();
		// With a count of zero or less, vertices and uvs stay null and only the faces are read.
		if(vertexCount>0) {
			vertices = new short[vertexCount * 3];
			for (int i=0;i<vertices.length;i++)
				vertices[i]=inputStream.readShort();
			uvs = new short[vertexCount * 2];
			for (int i=0;i<uvs.length;i++)
				uvs[i]=inputStream.readShort();
			for (int i=0;i<vertices.length;i++)
				inputStream.readShort();
		}
		short faceCount=inputStream.readShort();
		short[][] faceVertices = new short[faceCount][];
		for (int faceIndex=0;faceIndex<faceCount;faceIndex++) {
			short faceVertexCount=inputStream.readShort();
			faceVertices[faceIndex] = new short[faceVertexCount];
			for (int i = 0; i < faceVertexCount; i++) 
				faceVertices[faceIndex][i] = inputStream.readShort();
		}
		int indexCount=0;
		for (int i=0;i<faceVertices.length;i++)
			indexCount+=(faceVertices[i].length-2)*3;
		triangles = new short[indexCount];
		int triangleIndex=0;
		// each face is a triangle strip; every second triangle is flipped to keep the winding
		for (int faceIndex=0;faceIndex<faceVertices.length;faceIndex++) {
			boolean reverseWinding=false;
			for (int i=0;i<faceVertices[faceIndex].length - 2;i++) {
				// For face {a,b,c,d}, the first triangle is a,b,c and the second is written c,b,d.
				if(reverseWinding) {
					triangles[triangleIndex++]=faceVertices[faceIndex][i + 1];
					triangles[triangleIndex++]=faceVertices[faceIndex][i + 0];
					triangles[triangleIndex++]=faceVertices[faceIndex][i + 2];
				}else {
					triangles[triangleIndex++]=faceVertices[faceIndex][i + 0];
					triangles[triangleIndex++]=faceVertices[faceIndex][i + 1];
					triangles[triangleIndex++]=faceVertices[faceIndex][i + 2];
				}
				reverseWinding=!reverseWinding;
			}
		}
	}

	public final short[] translateVertices(int tx, int ty, int tz, short[] translated) {
		int indexCount = triangles.length;
		// The caller's buffer is reused only if its length is exactly indexCount*3, so callers
		// must keep the returned array.
		if (translated == null || translated.length != indexCount * 3)
			translated = new short[indexCount * 3];
		for (int i = 0; i < indexCount; i++) {
			int sourceIndex = triangles[i] * 3;
			int destIndex = i * 3;
			// Output holds one position per index, matching the per-index uvs, with each sum
			// narrowed to short.
			translated[destIndex + 0] = (short) (vertices[sourceIndex + 0] + tx);
			translated[destIndex + 1] = (short) (vertices[sourceIndex + 1] + ty);
			translated[destIndex + 2] = (short) (vertices[sourceIndex + 2] + tz);
		}
		return translated;
	}

	public static byte[] emptyBytes() {
		return null;
	}

	public final int getIndexCount() {
		return triangles.length;
	}

	private static float snapAngle(float degrees) {
		// Targets are checked in order with an open 2-degree window on each side, and the first
		// match wins.
		for (int index = 0; index < angles.length; index++) {
			if (degrees > angles[index] - 2 && degrees < angles[index] + 2)
				return angles[index];
		}
		return degrees;
	}

	private static void writeFaceVerts(short[] verts, int off, short x, short y, short height,
			boolean orientation) {
		// Writes four vertices (12 shorts) in strip order forming a 32-unit square. When true, the
		// square lies in the y-z plane at x; when false, x spans ±16 while y and height rise
		// together, with one corner at (x-16, y-16, height-16).
		if (orientation) {
			verts[off + 0] = x;
			verts[off + 1] = (short) (y + 16);
			verts[off + 2] = (short) (height + 16);
			verts[off + 3] = verts[off + 0];
			verts[off + 4] = (short) (y + 16);
			verts[off + 5] = (short) (height - 16);
			verts[off + 6] = verts[off + 0];
			verts[off + 7] = (short) (y - 16);
			verts[off + 8] = verts[off + 2];
			verts[off + 9] = verts[off + 0];
			verts[off + 10] = verts[off + 7];
			verts[off + 11] = verts[off + 5];
		} else {
			verts[off + 0] = (short) (x - 16);
			verts[off + 1] = (short) (y + 16);
			verts[off + 2] = (short) (height + 16);
			verts[off + 3] = verts[off + 0];
			verts[off + 4] = (short) (y - 16);
			verts[off + 5] = (short) (height - 16);
			verts[off + 6] = (short) (x + 16);
			verts[off + 7] = verts[off + 1];
			verts[off + 8] = verts[off + 2];
			verts[off + 9] = verts[off + 6];
			verts[off + 10] = verts[off + 4];
			verts[off + 11] = verts[off + 5];
		}
	}

	public static TriMesh createBox() {
		// buildSprite later fills the first four vertices as an end quad and the last four as a
		// flat rectangle, relying on these sizes.
		TriMesh mesh = new TriMesh();
		mesh.vertices = new short[24];
		mesh.uvs = new short[16];
		mesh.triangles = new short[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		return mesh;
	}

	public static void buildSprite(TriMesh target, int tileCount, byte edge, float tileSize, float barHeight,
			float[] output, float[] bounds, float margin, float clampInset) {
		// Edges 0 and 2 run the rectangle along x and every other value runs it along y. Only
		// edges 2 and 1 mirror it to the negative side, and only edge 3 gives a positive edgeY.
		boolean horizontal = edge == 0 || edge == 2;
		float rectLeft, rectTop;
		float rectWidth, rectHeight;
		short edgeX, edgeY;
		if (horizontal) {
			rectTop = -2.0F;
			rectHeight = 4.0F;
			// With tileCount 3, tileSize 20 and edge 0, the rectangle spans x 10..70 with edgeX
			// 10-8 = 2; edge 2 gives -70..-10 with edgeX -18.
			rectWidth = tileCount * tileSize;
			rectLeft = 0.5F * tileSize;
			edgeX = (short) ((edge == 0 ? rectLeft : -rectLeft) - offset);
			edgeY = 0;
			if (edge == 2)
				rectLeft = -rectWidth - rectLeft;
		} else {
			rectLeft = -2.0F;
			rectWidth = 4.0F;
			rectHeight = tileCount * barHeight;
			rectTop = 0.5F * barHeight;
			edgeY = (short) ((edge == 3 ? rectTop : -rectTop) - offset);
			edgeX = 0;
			if (edge == 1)
				rectTop = -rectHeight - rectTop;
		}
		output[0] = rectLeft;
		output[1] = rectTop;
		output[2] = rectLeft + rectWidth;
		output[3] = rectTop + rectHeight;
		// Each side is pulled in until side plus margin stays within bounds, using margin for x
		// and clampInset for y; for example, right 70 with bounds[2] 60 and margin 4 becomes 56.
		if (margin + output[0] < bounds[0])
			output[0] = bounds[0] - margin;
		if (clampInset + output[1] < bounds[1])
			output[1] = bounds[1] - clampInset;
		if (margin + output[2] > bounds[2])
			output[2] = bounds[2] - margin;
		if (clampInset + output[3] > bounds[3])
			output[3] = bounds[3] - clampInset;
		float clampedLeft = output[0];
		float clampedTop = output[1];
		// barHeight, truncated, is also the height of the end quad's centre and of all four
		// rectangle corners.
		short depth = (short) barHeight;
		writeFaceVerts(target.vertices, 0, edgeX, edgeY, depth, false);
		applyColor(target.uvs, 0);
		// The rectangle corners follow strip order: left-bottom, left-top, right-bottom,
		// right-top.
		target.vertices[12] = (short) clampedLeft;
		target.vertices[13] = (short) output[3];
		target.vertices[14] = depth;
		target.vertices[15] = target.vertices[12];
		target.vertices[16] = (short) clampedTop;
		target.vertices[17] = depth;
		target.vertices[18] = (short) output[2];
		target.vertices[19] = target.vertices[13];
		target.vertices[20] = depth;
		target.vertices[21] = target.vertices[18];
		target.vertices[22] = target.vertices[16];
		target.vertices[23] = depth;
		// uvs 0..7 come from cornerQuad for the end quad, and 8..15 come from lineQuads row 0 when
		// horizontal and row 1 otherwise.
		applyColorSet(target.uvs, 8, horizontal);
	}

	private static void applyColor(short[] targetUvs, int offset) {
		for (int i = 0; i < 8; i++)
			targetUvs[offset + i] = GameCanvas.cornerQuad[i];
	}

	private static void applyColorSet(short[] targetUvs, int offset, boolean isHorizontal) {
		short[] colorSet = GameCanvas.lineQuads[isHorizontal ? 0 : 1];
		for (int i = 0; i < 8; i++)
			targetUvs[offset + i] = colorSet[i];
	}

	public static TriMesh createTrack(int segments, boolean isVertical, float segmentLength, float thickness,
			float[] boundingBox) {
		TriMesh mesh = new TriMesh();
		mesh.vertices = new short[36];
		mesh.uvs = new short[24];
		// Vertices 6 and 7 come before 4 and 5, so the second end quad is indexed in a different
		// order from the first.
		mesh.triangles = new short[] { 0, 1, 2, 3, 6, 7, 4, 5, 8, 9, 10, 11 };
		// With 2 segments of length 20 this gives 50. A vertical track spans x ±50 and y ±2, with
		// its end quads at x ±50. Otherwise the values swap, so the track spans x ±2 and y ±50,
		// with its ends at y 42 and -58 after offset.
		float halfLength = segmentLength * (segments + 0.5F);
		float halfThickness = 2.0F;
		if (!isVertical) {
			float swapTemp = halfLength;
			halfLength = halfThickness;
			halfThickness = swapTemp;
		}
		boundingBox[0] = -halfLength;
		boundingBox[1] = -halfThickness;
		boundingBox[2] = halfLength;
		boundingBox[3] = halfThickness;
		short halfLengthShort = (short) halfLength;
		short halfThicknessShort = (short) halfThickness;
		short thicknessShort = (short) thickness;
		short secondEndX = 0, secondEndY = 0, firstEndY = 0;
		short firstEndX = 0;
		if (isVertical) {
			firstEndX = halfLengthShort;
			secondEndX = (short) -halfLength;
		} else {
			firstEndY = (short) (halfThickness - offset);
			secondEndY = (short) (-halfThickness - offset);
		}
		writeFaceVerts(mesh.vertices, 0, firstEndX, firstEndY, thicknessShort, isVertical);
		writeFaceVerts(mesh.vertices, 12, secondEndX, secondEndY, thicknessShort, isVertical);
		applyColor(mesh.uvs, 0);
		applyColor(mesh.uvs, 8);
		mesh.vertices[24] = (short) -halfLengthShort;
		mesh.vertices[25] = halfThicknessShort;
		mesh.vertices[26] = thicknessShort;
		mesh.vertices[27] = mesh.vertices[24];
		mesh.vertices[28] = (short) -halfThicknessShort;
		mesh.vertices[29] = thicknessShort;
		mesh.vertices[30] = halfLengthShort;
		mesh.vertices[31] = halfThicknessShort;
		mesh.vertices[32] = thicknessShort;
		mesh.vertices[33] = mesh.vertices[30];
		mesh.vertices[34] = mesh.vertices[28];
		mesh.vertices[35] = thicknessShort;
		// isVertical selects the row, so a vertical track takes lineQuads row 0 and a horizontal
		// track row 1.
		applyColorSet(mesh.uvs, 16, isVertical);
		return mesh;
	}

	/**
	 * Returns null for "XMessage" and "XConnection" without loading them; any other name goes
	 * through Class.forName, and a missing class is rethrown as NoClassDefFoundError.
	 */
	private static Class classForName(String className) {
		try {
			return (className.equals("XMessage") ? null
					: className.equals("XConnection") ? null : Class.forName(className));
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
