/*
 * Maps int keys to values in a binary trie that branches on one key bit per level, from bit
 * keySize-1 down to bit 0; the bottom node's two slots hold values, and Node.NULL marks an empty
 * slot. A CompressedNode replaces a chain of single-child nodes and checks its run of bits at
 * once, so every method steps mask past such runs with the same arithmetic. put splits a run where
 * a new key diverges, and remove folds a node left with one child back into a run.
 */
package ca.fentatec.trielib;

import java.util.LinkedList;

public class CompressedIntTrieMap<V> extends IntTrieMap<V> {

    protected static class Node extends IntTrieMap.Node {

        public boolean isCompressed() {
            return false;
        }
    }

    /**
     * Stands for size single-child levels followed by its own branch bit. pathBits holds a whole
     * key, but only its bits in the run are compared. Example: entered with mask at bit 6 and size
     * 6, it checks bits 6..1 and branches on bit 0.
     */
    protected static class CompressedNode extends Node {

        int pathBits;
        byte size;    //number of bits following pathBits (always > 0)

        public CompressedNode(int pathBits, byte size) {
            this.pathBits = pathBits;
            this.size = size;
        }

        @Override
        public boolean isCompressed() {
            return true;
        }
    }

    /**
     * Pushed by the navigation methods where a compressed path rules out the whole subtree. It is
     * an object of its own, so a stored null value is never taken for it.
     */
    private static final Object SKIPPED_SUBTREE = new Object();

    public CompressedIntTrieMap() {
        this(null, Integer.SIZE);
    }

    public CompressedIntTrieMap(EqualityComparer<? super V> valueEqualityComparer, int keySize) {
        super(valueEqualityComparer, keySize, new Node());
    }

    /**
     * At the bottom, the chosen slot is the value itself. A run that disagrees with key, or an
     * empty slot, returns null, so a missing key and a stored null look the same.
     */
    @Override
    public V get(int key) {
        key = intToUint(key);
        Object currentPos = rootNode;
        for (long mask = (1L << (keySize-1)); mask > 0; mask = mask>>>1) {
            if (((Node)currentPos).isCompressed()) {
                // compressedMask keeps the run's bits. Example: keySize 8, mask 0x40, size 3 gives
                // 0x7F; then mask becomes 0x08, and 0x7F & ~0x0F leaves 0x70, bits 6..4, with bit
                // 3 as the branch bit.
                long compressedMask = (mask<<1)-1;
                mask = mask>>>((CompressedNode)currentPos).size;
                compressedMask &= ~(((mask)<<1)-1);
                if ((key&compressedMask)!=(((CompressedNode)currentPos).pathBits&compressedMask)) return null;
            }
            currentPos = ((key&mask)==0?((Node)currentPos).child0:((Node)currentPos).child1);
            if (currentPos == Node.NULL) return null;
        }
        return (V) currentPos;
    }

    /**
     * Keeps the path on a stack and rewrites key on the way down, so that on reaching a value key
     * is that value's key. An empty slot or a run larger than key starts a backtrack to the
     * nearest smaller left branch, after which the descent resumes.
     */
    @Override
    public Entry<V> getLessThanOrEqualTo(int key) {
        key = intToUint(key);
        LinkedList<Object> nodePath = new LinkedList<Object>();
        nodePath.push(rootNode);
        for (long mask = (1L << (keySize-1)); mask > 0; mask = mask>>>1) {
            if (((Node)nodePath.peek()).isCompressed()) {
                long compressedMask = (mask<<1)-1;
                mask = mask>>>((CompressedNode)nodePath.peek()).size;
                compressedMask &= ~(((mask)<<1)-1);
                int diff = (int)((((CompressedNode)nodePath.peek()).pathBits&compressedMask) - (key&compressedMask));
                // diff compares only the run's bits. A run smaller than key puts every key below
                // it in range, so all lower bits of key are set to 1 and the descent then takes
                // the largest branch at each level; either way key adopts the run's bits.
                if (diff <= 0) {
                    if (diff < 0) key |= ((mask<<1)-1);
                    key = (int)((key&~compressedMask)|(((CompressedNode)nodePath.peek()).pathBits&compressedMask));
                } else {
                    // If the path is larger, no key in this subtree qualifies, so a marker forces
                    // backtracking.
                    nodePath.push(SKIPPED_SUBTREE);
                }
            }
            if (nodePath.peek()!=SKIPPED_SUBTREE) nodePath.push(((key&mask)==0?((Node)nodePath.peek()).child0:((Node)nodePath.peek()).child1));
            if (nodePath.peek() == Node.NULL || nodePath.peek() == SKIPPED_SUBTREE) {
                //set all lower bits of key to 1 (so we can add to it)
                key |= (mask - 1);

                Object n;
                while (nodePath.size() >= 2) {
                    n = nodePath.pop();

                    //if previous node was part of a compressed path, "add" it to key and move up mask to the start of that node
                    if (n != Node.NULL && n != SKIPPED_SUBTREE && ((Node)n).isCompressed()) {
                        long compressedMask = ~(mask-1);
                        mask = (mask<<((CompressedNode)n).size);
                        compressedMask &= ((mask<<1)-1);
                        key |= compressedMask;
                    } else {
                        key |= mask;
                    }

                    // A popped right branch whose left sibling is filled is the nearest smaller
                    // subtree: key's bit at mask is cleared, its lower bits stay 1, and the outer
                    // loop descends to that subtree's largest key.
                    if (((Node)nodePath.peek()).child1 == n && ((Node)nodePath.peek()).child0 != Node.NULL) {
                        nodePath.push(((Node)nodePath.peek()).child0);
                        key &= ~mask;
                        break;
                    }
                    mask = mask<<1;
                }
                // Only the root is left, so no stored key is at or below key.
                if (nodePath.size() < 2) return null;
            }
        }
        return new Entry<V>(uintToInt(key), (V)nodePath.peek());
    }

    /**
     * Mirror of getLessThanOrEqualTo: a run larger than key zeroes key's lower bits so the descent
     * takes the smallest branches, a smaller run is skipped, and backtracking looks for a filled
     * right sibling of a popped left branch.
     */
    @Override
    public Entry<V> getGreaterThanOrEqualTo(int key) {
        key = intToUint(key);
        LinkedList<Object> nodePath = new LinkedList<Object>();
        nodePath.push(rootNode);
        for (long mask = (1L << (keySize-1)); mask > 0; mask = mask>>>1) {
            if (((Node)nodePath.peek()).isCompressed()) {
                long compressedMask = (mask<<1)-1;
                mask = mask>>>((CompressedNode)nodePath.peek()).size;
                compressedMask &= ~(((mask)<<1)-1);
                int diff = (int)((((CompressedNode)nodePath.peek()).pathBits&compressedMask) - (key&compressedMask));
                if (diff >= 0) {
                    if (diff > 0) key &= ~(((mask)<<1)-1);
                    key = (int)((key&~compressedMask)|(((CompressedNode)nodePath.peek()).pathBits&compressedMask));
                } else {
                    nodePath.push(SKIPPED_SUBTREE);
                }
            }
            if (nodePath.peek()!=SKIPPED_SUBTREE) nodePath.push(((key&mask)==0?((Node)nodePath.peek()).child0:((Node)nodePath.peek()).child1));
            if (nodePath.peek() == Node.NULL || nodePath.peek() == SKIPPED_SUBTREE) {
                //set lowerbits to 0 (so we can add to it)
                key &= ~(mask-1);

                Object n;
                while (nodePath.size() >= 2) {
                    n = nodePath.pop();

                    //if previous node was part of a compressed path, "add" it to key and move up mask to the start of that node
                    if (n != Node.NULL && n != SKIPPED_SUBTREE && ((Node)n).isCompressed()) {
                        long compressedMask = ~(mask-1);
                        mask = (mask<<((CompressedNode)n).size);
                        compressedMask &= ((mask<<1)-1);
                        key &=~compressedMask;
                    } else {
                        key &= ~mask;
                    }

                    if (((Node)nodePath.peek()).child0 == n && ((Node)nodePath.peek()).child1 != Node.NULL) {
                        nodePath.push(((Node)nodePath.peek()).child1);
                        key |= mask;
                        break;
                    }
                    mask = mask<<1;
                }
                if (nodePath.size() < 2) return null;
            }
        }
        return new Entry<V>(uintToInt(key), (V)nodePath.peek());
    }

    /**
     * Walks as get does, creating what is missing, and leaves the loop with mask at bit 0 and
     * currentNode as the node whose slot for that bit receives the value.
     */
    @Override
    public V put(int key, V value) {
        key = intToUint(key);
        V oldValue = null;
        Node parentNode = null;
        Node currentNode = (Node)rootNode;
        long mask;
        for (mask = (1L << (keySize-1)); mask > 1; mask = mask>>>1) {
            if (currentNode.isCompressed()) {
                long compressedMask = (mask<<1)-1;
                mask = mask>>>((CompressedNode)currentNode).size;
                compressedMask &= ~(((mask)<<1)-1);
                long diff = (key&compressedMask)^(((CompressedNode)currentNode).pathBits&compressedMask);
                // sizeDiff counts the run bits above the highest differing bit. Example: a run of
                // bits 6..1 (mask now 1) and a key first differing at bit 3: leading zeros 63 and
                // 60 give sizeDiff 6-3=3 for bits 6..4, the old node keeps 6-4=2 bits, 2..1, and
                // mask moves to bit 3, where p branches with key's side left empty.
                if (diff != 0) {
                    //create a new node with the length of the previous compressed node, minus the total length of the 2 diverging paths
                    byte sizeDiff = (byte)((((CompressedNode)currentNode).size) - (Long.numberOfLeadingZeros(mask) - Long.numberOfLeadingZeros(diff)));
                    //set old size to the correct value (length of the path common with the new key)
                    ((CompressedNode)currentNode).size -= sizeDiff + 1;
                    mask = (mask<<(((CompressedNode)currentNode).size+1));

                    Node p;
                    if (sizeDiff < 1) {
                        //same thing as below, but only required if both sides of common prefix (compressed path) converge to a single value at end
                        p = new Node();
                    } else {
                        //insert key into compressed path. filters will be set up correctly below.
                        p = new CompressedNode(key, sizeDiff);
                    }
                    if ((key&mask)!= 0) {
                        p.child0 = currentNode;
                    } else {
                        p.child1 = currentNode;
                    }

                    if (parentNode.child0 == currentNode) {
                        parentNode.child0 = p;
                    } else {
                        parentNode.child1 = p;
                    }

                    if (((CompressedNode)currentNode).size < 1) {
                        //add an intermediary node between a compressed node and it's child if there was another compression and we have to turn it into a non-compressed node
                        Node n = new Node();
                        n.child0 = currentNode.child0;
                        n.child1 = currentNode.child1;
                        if (p.child0 == currentNode) {
                            p.child0 = n;
                        } else {
                            p.child1 = n;
                        }
                    }
                    currentNode = p;
                }
                // A run ending at branch bit 0 must leave here, before the code below would treat
                // its value slots as child nodes.
                if (mask <= 1) break;
            }
            if ((key&mask)==0) {
                if (currentNode.child0==Node.NULL) {
                    // One CompressedNode covers all remaining bits but the last. Example: mask at
                    // bit 7 gives size 6, bits 6..1; setting mask to 2 makes the loop step end at
                    // bit 0 with currentNode on the new node.
                    if (mask > 2) {
                        //add new compressed node
                        currentNode.child0 = new CompressedNode(key, (byte)(Long.numberOfTrailingZeros(mask)-1));
                        //we've added the compressed node to fill in the rest of the path, so break out of the loop now
                        mask = 2;
                    } else {
                        currentNode.child0 = new Node();
                    }
                }
                parentNode = currentNode;
                currentNode = (Node)currentNode.child0;
            } else {
                if (currentNode.child1==Node.NULL) {
                    if (mask > 2) {
                        currentNode.child1 = new CompressedNode(key, (byte)(Long.numberOfTrailingZeros(mask)-1));
                        mask = 2;
                    } else {
                        currentNode.child1 = new Node();
                    }
                }
                parentNode = currentNode;
                currentNode = (Node)currentNode.child1;
            }
            //here we break out of the loop above, now we just set the value and return / update the map size
        }
        if ((key&mask)==0) {
            oldValue = (V) currentNode.child0;
            currentNode.child0 = value;
        } else {
            oldValue = (V) currentNode.child1;
            currentNode.child1 = value;
        }
        // An empty slot means the key is new, so size grows; null is returned both then and when
        // the old value was null.
        if (oldValue == Node.NULL) {
            size++;
            return null;
        }
        return oldValue;
    }

    /**
     * After clearing the slot, climbs the recorded path: nodes left empty are unlinked, and the
     * first node still holding a child is merged with it into one run, except the bottom node,
     * whose children are values. mask tracks the branch bit of the node popped.
     */
    @Override
    public V remove(int key) {
        key = intToUint(key);
        V oldValue = null;
        LinkedList<Node> nodePath = new LinkedList<Node>();
        nodePath.push((Node)rootNode);
        long mask;
        for (mask = (1L << (keySize-1)); mask > 1; mask = mask>>>1) {
            if (nodePath.peek().isCompressed()) {
                long compressedMask = (mask<<1)-1;
                mask = mask>>>((CompressedNode)nodePath.peek()).size;
                compressedMask &= ~(((mask)<<1)-1);
                if ((key&compressedMask)!=(((CompressedNode)nodePath.peek()).pathBits&compressedMask)) return null;
                if (mask <= 1) break;
            }
            Object next = ((key&mask)==0)?nodePath.peek().child0:nodePath.peek().child1;
            if (next==Node.NULL) return null;
            nodePath.push((Node)next);
        }
        if ((key&mask)==0) {
            oldValue = (V) nodePath.peek().child0;
            nodePath.peek().child0 = Node.NULL;
        } else {
            oldValue = (V) nodePath.peek().child1;
            nodePath.peek().child1 = Node.NULL;
        }
        while (nodePath.size() > 1) {
            Node n = nodePath.pop();
            Node parent = nodePath.peek();
            if (n.child0 != Node.NULL || n.child1 != Node.NULL) {
                //handle deletion compression
                if (mask < 2) break;
                // Above the bottom level, the slot on key's side was emptied by the previous pass,
                // so child is n's only child and n's bit at mask joins the run.
                Node child = (Node)(n.child0 == Node.NULL ? n.child1 : n.child0);
                Node cn = null;
                // Two runs join with n's branch bit between them, so size grows by the child's
                // size plus one; a run over a plain child grows by one bit set from the child's
                // side.
                if (n.isCompressed()) {
                    if (child.isCompressed()) {
                        cn = n;
                        ((CompressedNode)cn).pathBits = ((CompressedNode)child).pathBits;
                        ((CompressedNode)cn).size += ((CompressedNode)child).size + 1;
                    } else {
                        cn = n;
                        ((CompressedNode)cn).pathBits = (int)((((CompressedNode)cn).pathBits&~(((mask)<<1)-1))|(cn.child1==child ? mask : 0));
                        ((CompressedNode)cn).size++;
                    }
                    cn.child0 = child.child0;
                    cn.child1 = child.child1;

                } else {
                    // A plain n over a run reuses the child, whose run grows upward by n's bit.
                    if (child.isCompressed()) {
                        cn = child;
                        ((CompressedNode)child).size++;
                    } else {
                        // Two plain nodes become a one-bit run from key's bits above mask plus the
                        // child's side at mask.
                        cn = new CompressedNode((int)((key&~(((mask)<<1)-1))|(n.child1==child ? mask : 0)), (byte)1);
                        cn.child0 = child.child0;
                        cn.child1 = child.child1;
                    }
                }
                if (parent.child0 == n) {
                    parent.child0 = cn;
                } else {
                    parent.child1 = cn;
                }
                break;
            } else {
                if (parent.child0 == n) {
                    parent.child0 = Node.NULL;
                } else {
                    parent.child1 = Node.NULL;
                }
                // Moves mask up by n's whole span, to the bit that chose n, which is the parent's
                // branch bit for the next pass.
                if (n.isCompressed()) {
                    mask = mask<<(((CompressedNode)n).size+1);
                } else {
                    mask = mask<<1;
                }
            }
        }
        if (oldValue == Node.NULL) return null;
        size--;
        return oldValue;
    }

    /**
     * Answers from the walk itself, not the stored value: only a mismatched run or a Node.NULL
     * slot gives false.
     */
    @Override
    public boolean containsKey(int key) {
        key = intToUint(key);
        Object currentPos = rootNode;
        for (long mask = (1L << (keySize-1)); mask > 0; mask = mask>>>1) {
            if (((Node)currentPos).isCompressed()) {
                long compressedMask = (mask<<1)-1;
                mask = mask>>>((CompressedNode)currentPos).size;
                compressedMask &= ~(((mask)<<1)-1);
                if ((key&compressedMask)!=(((CompressedNode)currentPos).pathBits&compressedMask)) return false;
            }
            currentPos = ((key&mask)==0?((Node)currentPos).child0:((Node)currentPos).child1);
            if (currentPos == Node.NULL) return false;
        }
        return true;
    }
}
