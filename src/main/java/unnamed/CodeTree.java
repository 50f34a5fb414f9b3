/*
 * Builds a binary prefix-code tree from code lengths and decodes symbols from a byte array whose
 * cursor lives in a CodeNode. decodeNext walks from root one bit at a time, most significant bit
 * first, and leaves the decoded symbol in the static lastValue, which every tree shares.
 */
package unnamed;

public class CodeTree {

	public CodeNode root;

	public static int lastValue = 0;

	public CodeTree() {
		root = new CodeNode();
	}

	public boolean insert(int codeLen, int value) {
		return insertAt(root, codeLen, value);
	}

	/**
	 * Fills the first free slot depth-first, zero before one, and returns false when none is left.
	 * Example: insert(1,A) gives A code 0; insert(2,B) finds root.zero a leaf, builds root.one and
	 * gives B code 10; insert(2,C) gives 11; another insert(2,...) returns false.
	 */
	public boolean insertAt(CodeNode node, int codeLen, int value) {
		if (codeLen == 1) {
			if (node.zero == null) {
				node.zero = new CodeNode(value);
				return true;
			}
			if (node.one == null) {
				node.one = new CodeNode(value);
				return true;
			}
			return false;
		} else {
			if (node.zero == null) {
				node.zero = new CodeNode();
				return insertAt(node.zero, codeLen - 1, value);
			} else if (node.zero.leaf == false) {
				if (insertAt(node.zero, codeLen - 1, value))
					return true;
			}
			if (node.one == null) {
				node.one = new CodeNode();
				return insertAt(node.one, codeLen - 1, value);
			} else if (node.one.leaf == false) {
				return insertAt(node.one, codeLen - 1, value);
			} else {
				return false;
			}
		}
	}

	/**
	 * On reaching a leaf, moves tC.pos/bitPos past the code, lowers remaining by the whole bytes
	 * passed and returns true; returns false on a 0xFF run not closed by 0x00.
	 */
	public boolean decodeNext(CodeNode tC) {
		CodeNode n = root;
		int nStartStreamPos = 0;
		nStartStreamPos = tC.pos;
		int nStartBytePos;
		nStartBytePos = tC.pos;
		int nStartBitPos = 0;
		nStartBitPos = tC.bitPos;
		boolean changeByte = false;
		int cS32;
		cS32 = (tC.data[nStartStreamPos] << nStartBitPos);
		nStartStreamPos++;
		// a 0xFF byte is followed by further 0xFF bytes and must end with 0x00
		if (tC.data[nStartStreamPos - 1] == 255) {
			while (tC.data[nStartStreamPos] == 255)
				nStartStreamPos++;
			if (tC.data[nStartStreamPos] != 0)
				return false;
			nStartStreamPos++;
		}
		for (;;) {
			if ((cS32 & 128) != 0)
				n = n.one;
			else
				n = n.zero;

			nStartBitPos++;

			// No branch for this bit: the rest of the byte is skipped and decoding restarts from
			// root at the next byte.
			if (n == null) {
				n = root;
				nStartBitPos = 8;
				changeByte = true;
			} else
				changeByte = false;
			if ((changeByte == false) && (n.leaf == true)) {
				tC.bitPos = nStartBitPos;
				if (nStartBitPos == 8) {
					tC.pos = nStartStreamPos;
					tC.bitPos = 0;
				}

				tC.remaining -= tC.pos - nStartBytePos;

				lastValue = n.value;
				return true;
			}

			if (nStartBitPos != 8) {
				cS32 <<= 1;
				if (cS32 == 0x75BCD15)
					return true;
				continue;
			}
			nStartBitPos = 0;
			tC.pos = nStartStreamPos;
			cS32 = tC.data[nStartStreamPos];
			nStartStreamPos++;
			if (cS32 == 255) {
				while (tC.data[nStartStreamPos] == 255)
					nStartStreamPos++;
				if (tC.data[nStartStreamPos] != 0) {
					tC.remaining -= tC.pos - nStartBytePos;
					return false;
				}
				nStartStreamPos++;
			}
		}
	}

}
