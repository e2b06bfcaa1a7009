/*
 * Decodes two compressed formats held in byte ranges: a bit stream coded with an adaptive Huffman
 * tree, and a 16-bit ADPCM stream. decompress reads a mode byte through BitReader and asks
 * DynamicTree to seed a tree from one of its built-in frequency rows. It then walks the tree one
 * bit at a time for each symbol, growing the tree when an escape token brings a literal byte,
 * until a terminator token, the end of input or a full buffer. DynamicTree keeps its nodes in one
 * doubly linked list sorted by ascending weight, with a sentinel at index ROOT. decodeAdpcm shares
 * nothing with the tree except the step and index tables kept on DynamicTree.
 */
package app.archive;

import java.util.Arrays;

/** Adaptive Huffman and ADPCM decompression. */
abstract class DataDecompressor {

    /** Decompresses one adaptive-Huffman stream into a buffer of at most outputLength bytes. */
    static byte[] decompress(byte[] source, int offset, int end, int outputLength) {
        // The buffer is sized for the largest allowed result; a stream that stops early is trimmed
        // to the bytes actually written before it is returned.
        byte[] output = new byte[outputLength];
        BitReader input = new BitReader(source, offset, end);
        // The first byte picks the frequency row; readByte returns -1 when the range is empty,
        // which yields an empty array.
        int mode = input.readByte();
        if (mode < 0) return new byte[0];
        DynamicTree tree = new DynamicTree();
        // init masks the mode to its low four bits, so mode 0x13 selects row 3; a row index past
        // the table list makes init fail, which also yields an empty array.
        if (!tree.init(mode)) return new byte[0];

        // Mode 0 differs from all other modes only in adaptive-weight timing.
        boolean postIncrement = mode == 0;
        int outputPosition = 0;
        // The list tail is the heaviest node, which init leaves as the tree root; each symbol's
        // bit walk starts there.
        int node = tree.prevLinks[DynamicTree.ROOT];
        // The tree root is never the sentinel, so this loop ends only through the terminator,
        // running out of bits, a full buffer or a failed literal.
        while (node != DynamicTree.ROOT) {
            int bit;

            // Traverse from the root toward either a leaf pointer or terminating leaf.
            while (tree.children[node] != -1) {
                bit = input.readBit();
                if (bit < 0) return outputPosition == outputLength
                        ? output : Arrays.copyOf(output, outputPosition);
                // Bit 0 takes the stored first child; bit 1 takes that child's successor in the
                // weight list, which serves as its sibling.
                node = bit == 0 ? tree.children[node] : tree.nextLinks[tree.children[node]];
            }

            int symbol = tree.symbols[node];

            // The terminator ends decoding without writing anything, even if the buffer still has
            // room.
            if (symbol == DynamicTree.TERMINATOR) break;

            if (symbol == DynamicTree.UNKNOWN) {
                // The model sends unseen bytes as the unknown token followed by an
                // eight-bit literal.
                symbol = input.readByte();
                // The literal is added by splitting the lightest node, the list head: linkLeaf
                // gives it two leaves, one carrying its old symbol and one for the literal. If the
                // literal cannot be read or the two nodes cannot be allocated, decoding stops with
                // the output so far.
                if (symbol < 0 || !tree.linkLeaf(tree.symbols[tree.nextLinks[DynamicTree.ROOT]], symbol)) {
                    break;
                }
                // In modes other than 0 only this path raises weights, so a new literal gets a
                // second increment here while repeated known symbols leave the tree unchanged.
                if (!postIncrement) tree.incrementWeight(tree.leaves[symbol]);
            }

            // This check comes after an escape has already grown the tree, so a literal that does
            // not fit still changes the model before decoding stops.
            if (outputPosition >= outputLength) break;
            output[outputPosition++] = (byte) symbol;

            // Mode 0 raises the decoded leaf after writing it, for known symbols and new literals
            // alike; a new literal thus ends at weight 2, one from linkLeaf and one here.
            if (postIncrement) tree.incrementWeight(tree.leaves[symbol]);

            // Restart at the virtual root for the next symbol.
            node = tree.prevLinks[DynamicTree.ROOT];
        }

        return outputPosition == outputLength ? output : Arrays.copyOf(output, outputPosition);
    }

    /** Least-significant-bit first reader over the compressed byte range. */
    private static final class BitReader {
        private final byte[] data;

        /**
         * Index of the next unread byte; bytes from end onward are never read.
         */
        private int pos;

        private int end;

        /**
         * Holds buffered bits with the next bit in bit 0; bitCount says how many of its low bits
         * are valid.
         */
        private int buffer;

        private int bitCount;

        BitReader(byte[] data, int offset, int end) {
            this.data = data;
            pos = offset;
            this.end = end;
        }

        /**
         * Returns the next bit, fetching one byte when the buffer is empty, or -1 once the range
         * is exhausted.
         */
        int readBit() {
            if (bitCount == 0) {
                if (pos >= end) return -1;
                buffer = data[pos++] & 0xff;
                bitCount = 8;
            }
            int bit = buffer & 1;
            buffer >>>= 1;
            bitCount--;
            return bit;
        }

        /**
         * A byte read is not byte-aligned: with 3 bits buffered, the next input byte is placed
         * above them, the low 8 bits (3 old, 5 new) are returned, and 3 new bits remain.
         */
        int readByte() {
            if (bitCount < 8) {
                // With fewer than 8 bits buffered and no input left it returns -1, leaving the
                // partial bits unconsumed.
                if (pos >= end) return -1;
                buffer |= (data[pos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            int value = buffer & 255;
            buffer >>>= 8;
            bitCount -= 8;
            return value;
        }
    }

    /** Frequency-ordered adaptive Huffman tree built from a hex frequency row. */
    private static final class DynamicTree {
        /**
         * TERMINATOR and UNKNOWN are extra leaf symbols beyond the 256 byte values, which is why
         * leaves has 258 slots.
         */
        private static final int TERMINATOR = 256;

        private static final int UNKNOWN = 257;

        /**
         * ROOT is the sentinel of the circular node list: nextLinks[ROOT] is the lightest node and
         * prevLinks[ROOT] the heaviest. Real nodes use indices below it, so at most 515 can exist.
         */
        private static final int ROOT = 515;

        private static final int NODES = 516;

        /**
         * init reads each row as one hex pair per byte value, giving that symbol's starting
         * weight; a zero pair, or a row that ends before a symbol, leaves the symbol without a
         * leaf, so it can only appear through the UNKNOWN escape.
         */
        private static final String[] TABLES = {
            "0a000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000002",
            "5416160d0c08060506050603040403050e0b141313090b0605040302030202020d070906060403020403030303030202090604040404030203020202020302040803040709050303030302020203020203020202020202020201010102010202060a0808060704030404020204020303040307070906040303020102020202020a0202030202010102020206030502030201010101010101010101020301010102010101010101020404040709080c02010101010101010101010101020101030401020405010101010101010201010104010101010102010101010101010101020101010101010103010101010101010201010101010102020101020202064b",
            "0000000000000000000327000023000000000000000000000000000000000000ff0101010101010102020101060e10040608050404030302020303010102010101040204020202010104010102030302030103060401010101010102010201010129071612400a0a112501031710262a100123232f10060702090101010101",
            "ff0b07050b020202060202010402010309010101030401010201010102010101050101010d0101010101010101010101020101030101010101010102010101010a0402010603020101010101030101010502030403030302010101020102030301030101020501010403050103010303020104030a06010101010101010101010202010a0205010102070217010501010e010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010106020104050101020101010102010101010101010101010101010101010101010101010101010101070101020101010102010101010101010201010101010111",
            "fffb989a848563643e3e222213131817",
            "fff19d9e9a9b9a9793938c8e868880827c7c7273696b5f6055564a4b404137372f2f272721211b1c1717131310100d0d0b0b0909080807070605050404041918",
            "c3cbf541ff7bf7210000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000bfccf240fd7cf72200000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000007a46",
            "c3d9ef3df97ce91efdabf12cfc5bfe17000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000bdd9ec3df57de81dfbaef02cfb5cff18000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000706c",
            "bac5da33e36dd818e594da23df4ad110eeafe42cea5ade15f487e921f643fc120000000000000000000000000000000000000000000000000000000000000000b0c7d833e36bd618e795d823db49d011e9b2e22be85cdd15f187e720f744ff1300000000000000000000000000000000000000000000000000000000000000005f9e"
        };

        /**
         * INDEX_TABLE and STEP_TABLE serve only decodeAdpcm: the first adjusts the step index by
         * the low five bits of a code, the second maps an index from 0 to 88 to a step size.
         */
        private static final int[] INDEX_TABLE = {
            -1, 0, -1, 4, -1, 2, -1, 6, -1, 1, -1, 5, -1, 3, -1, 7, -1, 1, -1, 5, -1, 3, -1, 7, -1, 2, -1, 4, -1, 6, -1, 8
        };

        private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060,
            1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
        };

        /**
         * prevLinks and nextLinks form the weight-ordered list; -1 in both marks a node that is
         * not linked.
         */
        private final int[] prevLinks = new int[NODES];

        private final int[] nextLinks = new int[NODES];

        private final int[] symbols = new int[NODES];

        private final int[] weights = new int[NODES];

        private final int[] parents = new int[NODES];

        /**
         * children holds only the first child, -1 for a leaf; parents is -1 for the tree root.
         */
        private final int[] children = new int[NODES];

        /**
         * Maps a symbol to its current leaf node, or -1 if the symbol has none.
         */
        private final int[] leaves = new int[258];

        private int nodeCount;

        /**
         * The sentinel links to itself, which represents an empty list.
         */
        DynamicTree() {
            nextLinks[ROOT] = ROOT;
            prevLinks[ROOT] = ROOT;
            Arrays.fill(leaves, -1);
        }

        /** Creates leaves, then deterministically builds parents in weight order. */
        boolean init(int treeId) {
            int id = treeId & 0xf;
            if (id >= TABLES.length) return false;
            String table = TABLES[id];
            int sum = 0;

            // Leaves are appended in symbol order and each is moved back by updateWeight, with sum
            // tracking the largest weight so far, so the list stays sorted.
            for (int symbol = 0; symbol < 256; symbol++) {
                int off = symbol * 2;
                // Each symbol reads two hex digits at offset symbol*2, so symbol 5 uses characters
                // 10 and 11.
                int frequency = off + 2 <= table.length()
                        ? Integer.parseInt(table.substring(off, off + 2), 16) : 0;

                if (frequency != 0) {
                    leaves[symbol] = newNode(symbol, frequency, true);
                    sum = updateWeight(leaves[symbol], sum);
                }
            }

            // Both special leaves get weight 1 and go to the list head, ahead of every byte leaf,
            // so the first parent built joins these two with weight 2.
            leaves[TERMINATOR] = newNode(TERMINATOR, 1, false);
            leaves[UNKNOWN] = newNode(UNKNOWN, 1, false);

            // Pairs are taken from the head two at a time, and each new parent is placed by weight
            // so that it is paired later. The walk stops when current is the last node in the
            // list, and decompress uses that tail as the root.
            int current = nextLinks[ROOT];
            while (current != ROOT) {
                int next = nextLinks[current];
                if (next == ROOT) break;
                // Example: neighbours of weight 2 and 3 get a parent of weight 5, placed before
                // the first node already weighing 5 or more.
                int parent = newNode(0, weights[next] + weights[current], true);
                // Running out of node slots makes init fail.
                if (parent == -1) return false;
                parents[current] = parent;
                parents[next] = parent;
                // Only the first child is stored; the second is found as its list successor.
                children[parent] = current;
                sum = updateWeight(parent, sum);
                current = nextLinks[next];
            }

            return true;
        }

        int newNode(int symbol, int weight, boolean afterRoot) {
            // Index ROOT is reserved for the sentinel, so allocation stops after 515 nodes and
            // returns -1.
            if (nodeCount >= ROOT) return -1;
            int index = nodeCount++;
            prevLinks[index] = nextLinks[index] = -1;

            // afterRoot places the node at the tail, just before the sentinel; otherwise it
            // becomes the new head.
            if (afterRoot) {
                insertAfter(ROOT, index);
            } else {
                insertAfter(nextLinks[ROOT], index);
            }

            symbols[index] = symbol;
            weights[index] = weight;
            parents[index] = children[index] = -1;
            return index;
        }

        /**
         * A node lighter than sum, the heaviest weight so far, is moved before the first node
         * weighing at least as much, and sum is returned unchanged; otherwise the node stays at
         * the tail and its weight becomes the new sum. With sum 10, a weight-4 node moves back and
         * 10 is returned; a weight-12 node stays and 12 is returned.
         */
        int updateWeight(int node, int sum) {
            int weight = weights[node];

            if (weight < sum) {
                int slot = findSlot(nextLinks[ROOT], weight);
                unlink(node);
                insertAfter(slot, node);
                return sum;
            }
            return weight;
        }

        /**
         * Walks from first toward the sentinel and returns the first node whose weight is at least
         * weight, or ROOT if there is none.
         */
        int findSlot(int first, int weight) {
            int slot = ROOT;
            if (first != -1) {
                int node = first;
                while (node != ROOT) {
                    if (weights[node] >= weight) {
                        slot = node;
                        break;
                    }
                    node = nextLinks[node];
                }
            }
            return slot;
        }

        /**
         * After raising a node by one, it trades places with the last node that is still lighter,
         * so every node after it stays at least as heavy. Example: with A:3, B:3, C:3, D:5,
         * raising A to 4 finds D as slot and C as neighbour, and swapping gives C:3, B:3, A:4,
         * D:5.
         */
        void incrementWeight(int node) {
            // Walk from the node up through its parents, swapping nodes to keep weight order.
            while (node != -1) {
                int weight = ++weights[node];
                int slot = findSlot(nextLinks[node], weight);
                // neighbor is the node just before slot; if that is the node itself, it is already
                // in place.
                int neighbor = prevLinks[slot];

                if (neighbor != node) {
                    // These two unlink-and-insert steps put the neighbour in the node's old
                    // position and the node in the neighbour's.
                    unlink(neighbor);
                    insertAfter(node, neighbor);
                    unlink(node);
                    insertAfter(slot, node);

                    // Both old child pointers are read before any update; whichever of the two was
                    // its parent's first child is replaced by the other, and then the parents are
                    // exchanged so each takes the other's place in the tree.
                    int neighborParentChild = children[parents[neighbor]];
                    int nodeParent = parents[node];
                    if (children[nodeParent] == node) children[nodeParent] = neighbor;
                    if (neighborParentChild == neighbor) children[parents[neighbor]] = node;

                    int swap = parents[node];
                    parents[node] = parents[neighbor];
                    parents[neighbor] = swap;
                }

                // Climbing uses the parent after the swap and ends at the root, whose parent is
                // -1.
                node = parents[node];
            }
        }

        /**
         * The node is linked immediately before previous: passing ROOT appends it at the tail, and
         * passing the head makes it the new head.
         */
        void insertAfter(int previous, int node) {
            prevLinks[node] = prevLinks[previous];
            nextLinks[node] = nextLinks[prevLinks[previous]];
            nextLinks[prevLinks[previous]] = node;
            prevLinks[previous] = node;
        }

        /**
         * unknownLeaf is the symbol of the current list head, which becomes an internal node: its
         * old symbol moves to a new leaf of the same weight, and the new symbol gets a weight-0
         * leaf placed before that copy.
         */
        boolean linkLeaf(int unknownLeaf, int symbol) {
            int root = nextLinks[ROOT];
            int parent = newNode(unknownLeaf, weights[root], false);
            if (parent == -1) return false;
            parents[parent] = root;
            leaves[unknownLeaf] = parent;

            int child = newNode(symbol, 0, false);
            if (child == -1) return false;
            parents[child] = root;
            // The weight-0 leaf now heads the list, so it is the first child, and the copied leaf
            // that follows it is the second.
            children[root] = child;
            leaves[symbol] = child;
            // Raising the new leaf from 0 to 1 carries the increment up through the split node to
            // the root.
            incrementWeight(child);
            return true;
        }

        /**
         * Unlinking a node already marked unlinked by -1 does nothing.
         */
        void unlink(int node) {
            if (prevLinks[node] != -1) {
                prevLinks[nextLinks[node]] = prevLinks[node];
                nextLinks[prevLinks[node]] = nextLinks[node];
                nextLinks[node] = prevLinks[node] = -1;
            }
        }
    }

    /** 16-bit ADPCM decoder for one or two channels, with repeat and step-control opcodes. */
    static int decodeAdpcm(byte[] source, int offset, int end, byte[] output, int outputOffset, int outputLength, int channels) {
        // Returns the number of output bytes written; each sample takes two little-endian bytes,
        // and decoding stops as soon as fewer than two bytes of output remain.
        int outStart = outputOffset, outEnd = outputOffset + outputLength;
        // Step index and last sample for each of up to two channels; both indexes start at 44, the
        // middle of STEP_TABLE.
        int[] index = new int[2]; int[] predictor = new int[2];
        int channel = channels - 1, shift;
        index[0] = index[1] = 44;
        // The two-byte header is required; only its second byte is used, as a right shift that
        // sets the base part of every difference.
        if (end - offset < 2) return 0;
        shift = source[offset + 1] & 0xff; offset += 2;
        for (channel = 0; channel < channels; channel++) {
            if (end - offset < 2) return outputOffset - outStart;
            // Each channel begins with a signed 16-bit little-endian sample, which is written out
            // unchanged.
            predictor[channel] = (short) (source[offset] & 0xff | source[offset + 1] << 8); offset += 2;
            if (outEnd - outputOffset < 2) return outputOffset - outStart;
            output[outputOffset++] = (byte) predictor[channel]; output[outputOffset++] = (byte) (predictor[channel] >> 8);
        }
        // Starting at the last channel makes the first code go to channel 0; codes then alternate
        // between channels.
        channel = channels - 1;
        while (offset < end) {
            int code = source[offset++] & 0xff;
            channel = (channel + 1) % channels;
            // 0x80 repeats the channel's last sample and lowers its step index by one, not below
            // 0.
            if (code == 0x80) {
                if (index[channel] != 0) index[channel]--;
                if (outEnd - outputOffset < 2) return outputOffset - outStart;
                output[outputOffset++] = (byte) predictor[channel]; output[outputOffset++] = (byte) (predictor[channel] >> 8);
            } else if (code == 0x81) {
                // 0x81 writes nothing and raises the index by 8, capped at 88; the extra channel
                // step means that with two channels the next code goes to this same channel again.
                index[channel] += 8; if (index[channel] > 88) index[channel] = 88;
                channel = (channel + 1) % channels;
            } else {
                // For other codes, bits 0 to 5 add step, step/2 and so on down to step/32 on top
                // of a base of step >> shift; bit 6 chooses subtraction and bit 7 is ignored.
                // Example: index 44 gives step 494, and with shift 2 and code 0x03 the difference
                // is 123 + 494 + 247 = 864, so a last sample of 1000 becomes 1864.
                int step = DynamicTree.STEP_TABLE[index[channel]], diff = step >> shift;
                if ((code & 1) != 0) diff += step;
                if ((code & 2) != 0) diff += step >> 1;
                if ((code & 4) != 0) diff += step >> 2;
                if ((code & 8) != 0) diff += step >> 3;
                if ((code & 0x10) != 0) diff += step >> 4;
                if ((code & 0x20) != 0) diff += step >> 5;
                // The new sample is clamped to the signed 16-bit range.
                if ((code & 0x40) != 0) { predictor[channel] -= diff; if (predictor[channel] <= -32768) predictor[channel] = -32768; }
                else { predictor[channel] += diff; if (predictor[channel] >= 32767) predictor[channel] = 32767; }
                if (outEnd - outputOffset < 2) return outputOffset - outStart;
                output[outputOffset++] = (byte) predictor[channel]; output[outputOffset++] = (byte) (predictor[channel] >> 8);
                // The index moves by INDEX_TABLE for the low five bits and is kept within 0 to 88;
                // code 0x03 adds 4, so 44 becomes 48.
                index[channel] += DynamicTree.INDEX_TABLE[code & 0x1f]; index[channel] = index[channel] < 0 ? 0 : Math.min(index[channel], 88);
            }
        }
        return outputOffset - outStart;
    }
}
