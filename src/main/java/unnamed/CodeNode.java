/*
 * Serves CodeTree both as a tree node (zero/one branches, leaf value) and as the bit cursor that
 * decodeNext advances.
 */
package unnamed;

public class CodeNode {
	public int total;

	public int used;

	public int limit;

	public int[] data;

	public int pos;

	public int bitPos;

	public int remaining;

	public CodeNode zero = null;

	public CodeNode one = null;

	public boolean leaf = false;

	public int value;

	public CodeNode(){
	}

	public CodeNode(int v){
		leaf = true;
		value = v;
	}

}
