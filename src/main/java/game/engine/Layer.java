package game.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A GL mesh of quads: 2D vertices, texture coordinates and triangle indices (two triangles for
 * every four vertices). Building it touches no GL; the data goes to GL on the first draw, as
 * buffer objects where allowed, else as client arrays. A new GL surface calls release and reload
 * through GameState.renderer, which holds every layer made while a renderer exists.
 */
public class Layer {

	/** Buffer objects are allowed; cleared for devices whose drivers mishandle them. */
	public static boolean quirkFlag = true;

	private FloatBuffer vertices;
	private FloatBuffer texCoords;
	private ShortBuffer indices;
	private boolean useBuffers;

	// GL buffer ids for vertices, texture coordinates and indices; 0 while none exists.
	private int[] bufferIds = new int[3];
	private boolean uploadPending = true;

	public Layer() {
		if (GameState.renderer != null) {
			GameState.renderer.addLayer(this);
		}
	}

	/**
	 * Sizes the mesh. colorCount is taken for the call's form; the mesh keeps no colours, the
	 * colour comes from glColor.
	 */
	public void init(int vertexCount, int texCoordCount, int indexCount, int colorCount, boolean useBuffers) {
		this.vertices = newFloatBuffer(vertexCount * 2);
		this.texCoords = newFloatBuffer(texCoordCount * 2);
		this.indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		// Quad q uses vertices 4q..4q+3 laid out as (0,0), (1,0), (0,1), (1,1).
		for (int i = 0; i + 5 < indexCount; i += 6) {
			short v = (short) (i / 6 * 4);
			indices.put(i + 0, v);
			indices.put(i + 1, (short) (v + 1));
			indices.put(i + 2, (short) (v + 2));
			indices.put(i + 3, (short) (v + 1));
			indices.put(i + 4, (short) (v + 3));
			indices.put(i + 5, (short) (v + 2));
		}
		this.useBuffers = useBuffers;
		uploadPending = true;
	}

	private static FloatBuffer newFloatBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Copies count vertices (x, y pairs) from src at vertex srcOff to vertex dstOff. */
	public void setVertices(float[] src, int srcOff, int count, int dstOff) {
		vertices.position(dstOff * 2);
		vertices.put(src, srcOff * 2, count * 2);
		vertices.position(0);
		uploadPending = true;
	}

	/** Copies count texture coordinates (u, v pairs) from src at srcOff to dstOff. */
	public void setTexCoords(float[] src, int srcOff, int count, int dstOff) {
		texCoords.position(dstOff * 2);
		texCoords.put(src, srcOff * 2, count * 2);
		texCoords.position(0);
		uploadPending = true;
	}

	/**
	 * Draws triangleCount triangles from index firstIndex, with vertex firstVertex as vertex 0,
	 * using the bound texture and the loaded matrices.
	 */
	public void draw(int firstIndex, int firstVertex, int triangleCount) {
		GL10 gl = GameState.gl;
		if (gl == null || vertices == null) {
			return;
		}
		if (uploadPending) {
			upload(gl);
		}
		if (bufferIds[0] != 0) {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(2, GL10.GL_FLOAT, 0, firstVertex * 8);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, firstVertex * 8);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[2]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, triangleCount * 3, GL10.GL_UNSIGNED_SHORT, firstIndex * 2);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			vertices.position(firstVertex * 2);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			texCoords.position(firstVertex * 2);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			indices.position(firstIndex);
			gl.glDrawElements(GL10.GL_TRIANGLES, triangleCount * 3, GL10.GL_UNSIGNED_SHORT, indices);
			vertices.position(0);
			texCoords.position(0);
			indices.position(0);
		}
	}

	private void upload(GL10 gl) {
		uploadPending = false;
		if (!useBuffers || !quirkFlag || !(gl instanceof GL11)) {
			return;
		}
		GL11 gl11 = (GL11) gl;
		if (bufferIds[0] == 0) {
			gl11.glGenBuffers(3, bufferIds, 0);
		}
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[2]);
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/**
	 * Forgets the GL buffers. It runs when a new surface has been made, so they went with the old
	 * context and are not deleted.
	 */
	public void release() {
		bufferIds[0] = 0;
		bufferIds[1] = 0;
		bufferIds[2] = 0;
	}

	/** Sends the mesh to GL again on the next draw. */
	public void reload() {
		uploadPending = true;
	}
}
