/*
 * initModel must run first to allocate the two pose caches and a private copy of the game's draw
 * order. transformBones then builds the current pose through interpolatePose, which takes key
 * poses from getPose and its two-slot cache; getPose decodes them with calculatePose.
 * transformBones writes screen x, y and depth for every vertex into the shared game.vertexData
 * rows starting at vertexBase, sets the static camera point and depth-sorts boneOrder. paint
 * afterwards reads those rows to draw an optional outline layer, shadows and bones in the sorted
 * order.
 */
package orig;

import javax.microedition.lcdui.Graphics;

// Draws a skeletal model as filled circles, one per bone, sorted by depth.
public class ModelRenderer extends ActorBase {
    // Scale and anchor points
    public int scaleShift = 2;
    /**
     * Radii are multiplied by this and shifted right 16, so 0x10000 leaves them as they are.
     */
    public int scale;
    public int partX;
    public int partY;
    public int topX;
    public int topY;

    // Bone order and pose caches
    private int[] boneOrder = null;
    /**
     * poseA and poseB are the two pose slots; poseAClip and poseAFrame tell which animation clip
     * and frame poseA holds, poseBClip and poseBFrame those of poseB.
     */
    private int[] poseA = null;
    private int[] poseB = null;
    private int poseAClip = -1;
    private int poseBClip = -1;
    private int poseAFrame = -1;
    private int poseBFrame = -1;

    public ModelRenderer() {
    }

    /**
     * fillArc wants the top-left corner, so callers pass the center minus the radius, and twice
     * the radius as the diameter.
     */
    public static void drawCircle(Graphics g, int x, int y, int diameter, int color) {
        g.setColor(color);
        g.fillArc(x, y, diameter, diameter, 0, 360);
    }

    public final void paint(Graphics g) {
        // A color set is 8 consecutive colorSets entries; slot 0 serves as both outline and shadow
        // color.
        int activeColorSet = this.colorSet;
        if (this.colorOverride != -1) {
            activeColorSet = this.colorOverride;
        }

        // Painting goes on only when scene equals shownScene or drawEnabled is set.
        this.inShownScene = (this.scene == this.shownScene);

        if (!this.inShownScene && !this.drawEnabled) {
            return;
        }

        // The clip is reset to the full screen so that earlier clipping does not cut the model.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        // Render outline layer (if option enabled)
        if (game.outlineWidth != -1) {
            g.setColor(game.colorSets[activeColorSet * 8]);
            int outlineSize;
            // scale is 16.16 fixed point, so 0x10000 is 1.0. The outline thins only below 1.0 and
            // never goes under 1 pixel; outlineWidth 4 at scale 0x8000 gives 2.
            if (this.scale < 0x10000) {
                outlineSize = game.outlineWidth * this.scale >> 16;
                if (outlineSize < 1) {
                    outlineSize = 1;
                }
            } else {
                outlineSize = game.outlineWidth;
            }

            // First pass: draw bone outlines
            for (int boneIdx = 0; boneIdx < game.drawOrderCount; boneIdx++) {
                // Upper bits point to a group of bones drawn together, lower byte is a single bone
                int boneGroup = boneOrder[boneIdx] >>> 8;
                // A group entry's upper bits give a position in boneOrder that holds a count
                // followed by that many vertex indices. boneGroup advances over them as they are
                // read.
                if (boneGroup != 0) {
                    int groupSize = boneOrder[boneGroup++];
                    for (int joint = 0; joint < groupSize; joint++) {
                        int vtxIdx = boneOrder[boneGroup++];
                        // Outline radius is the bone's scaled radius plus outlineSize plus 1,
                        // while the bone's own radius is its scaled radius plus 1, so the ring
                        // shows outlineSize pixels. Example: radius 10 at scale 0x10000 with
                        // outlineSize 2 gives 13, against the bone's 11.
                        int adjustedOutline = (game.vertexData[this.vertexBase + 7][vtxIdx] * this.scale >> 16) + outlineSize;
                        adjustedOutline++;
                        drawCircle(
                            g,
                            game.vertexData[this.vertexBase + 3][vtxIdx] - adjustedOutline,
                            game.vertexData[this.vertexBase + 4][vtxIdx] - adjustedOutline,
                            adjustedOutline << 1,
                            game.colorSets[activeColorSet * 8]
                        );
                    }
                } else {
                    // A lower byte of 0 draws nothing, so vertex 0 never draws from a single
                    // entry.
                    int jointBoneIdx = boneOrder[boneIdx] & 0xFF;
                    if (jointBoneIdx != 0) {
                        int adjustedOutline = (game.vertexData[this.vertexBase + 7][jointBoneIdx] * this.scale >> 16) + outlineSize;
                        adjustedOutline++;
                        drawCircle(
                            g,
                            game.vertexData[this.vertexBase + 3][jointBoneIdx] - adjustedOutline,
                            game.vertexData[this.vertexBase + 4][jointBoneIdx] - adjustedOutline,
                            adjustedOutline << 1,
                            game.colorSets[activeColorSet * 8]
                        );
                    }
                }
            }
        }

        // Second pass: draw shadows and bones
        for (int boneIdx = 0; boneIdx < game.drawOrderCount; boneIdx++) {
            int boneGroup = boneOrder[boneIdx] >>> 8;
            if (boneGroup != 0) {
                int groupSize = boneOrder[boneGroup++];
                // Shadow pass
                for (int joint = 0; joint < groupSize; joint++) {
                    // Shadows for the whole group are drawn before any of its bones, so no
                    // member's shadow covers another member's bone. This loop reads the indices
                    // without moving boneGroup, so the bone loop can read them again.
                    int vtxIdx = boneOrder[boneGroup + joint];
                    if (game.vertexData[this.vertexBase + 9][vtxIdx] != 0) {
                        this.drawShadow(g, vtxIdx, this.scale, activeColorSet);
                    }
                }
                // Bone rendering pass
                for (int joint = 0; joint < groupSize; joint++) {
                    int vtxIdx = boneOrder[boneGroup++];
                    this.drawBone(g, vtxIdx, this.scale, activeColorSet);
                }
            } else {
                int jointBoneIdx = boneOrder[boneIdx] & 0xFF;
                if (jointBoneIdx != 0) {
                    // A zero drop means the vertex has no shadow.
                    if (game.vertexData[this.vertexBase + 9][jointBoneIdx] != 0) {
                        this.drawShadow(g, jointBoneIdx, this.scale, activeColorSet);
                    }
                    this.drawBone(g, jointBoneIdx, this.scale, activeColorSet);
                }
            }
        }
    }

    public final void drawBone(Graphics g, int vtxIdx, int scale, int colorSet) {
        // vertexData rows counted from vertexBase: +3 screen x, +4 screen y, +5 depth, +6 parent, +7
        // radius, +8 color bits, +9 shadow drop.
        int adjustedRadius = game.vertexData[this.vertexBase + 7][vtxIdx];
        int colorMask = game.vertexData[this.vertexBase + 8][vtxIdx];
        int color;
        // Bit 24 is the highlight bit that setAltColor sets. When it is set, the color index
        // comes from bits 4-7 instead of bits 0-3.
        if ((colorMask & 16777216) != 0) {
            // Example: with set 2, mask 0x35 uses colorSets[21] and mask 0x1000035 uses
            // colorSets[19].
            color = game.colorSets[colorSet * 8 + ((colorMask & 240) >> 4)];
        } else {
            color = game.colorSets[colorSet * 8 + (colorMask & 15)];
        }

        // The +1 keeps a bone at least one pixel in radius even when scale shrinks its radius to
        // 0.
        adjustedRadius = (adjustedRadius * scale >> 16) + 1;
        drawCircle(
            g,
            game.vertexData[this.vertexBase + 3][vtxIdx] - adjustedRadius,
            game.vertexData[this.vertexBase + 4][vtxIdx] - adjustedRadius,
            adjustedRadius << 1,
            color
        );
    }

    public final void drawShadow(Graphics g, int vtxIdx, int scale, int colorSet) {
        int adjustedRadius = game.vertexData[this.vertexBase + 7][vtxIdx];
        int shadowDepth = game.vertexData[this.vertexBase + 9][vtxIdx];
        adjustedRadius = (adjustedRadius * scale >> 16) + 1;
        // The shadow is the bone's circle pushed down by the drop value and drawn in slot 0 of the
        // set.
        if (shadowDepth != 0) {
            drawCircle(
                g,
                game.vertexData[this.vertexBase + 3][vtxIdx] - adjustedRadius,
                game.vertexData[this.vertexBase + 4][vtxIdx] - adjustedRadius + shadowDepth,
                adjustedRadius * 2,
                game.colorSets[colorSet * 8]
            );
        }
    }

    public final void setAltColor(int vtxIdx, boolean on) {
        if (on) {
            game.vertexData[this.vertexBase + 8][vtxIdx] |= 16777216;
        } else {
            // -16777217 has every bit set except bit 24, so only the highlight bit is cleared.
            game.vertexData[this.vertexBase + 8][vtxIdx] &= -16777217;
        }
    }

    /**
     * x, y and z place the root, and angle turns the model about the vertical axis. animTime is a
     * 16.16 key time. scale is 16.16 and applies to child offsets only; the root offset from the
     * pose stays unscaled.
     */
    public final void transformBones(int x, int y, int z, int angle, int animTime, int scale) {
        int originX = x;
        int originY = y;
        int originZ = z;

        // A new buffer of three ints per vertex is allocated on every call.
        int[] interpolatedBones = new int[game.vertexCount * 3];

        int sin = MathUtil.sin(-angle);
        int cos = MathUtil.cos(-angle);

        this.interpolatePose(animTime, interpolatedBones);
        // Pose x is negated before rotation, as it is for the child vertices below.
        int dx = -interpolatedBones[0];
        int dz = interpolatedBones[2];
        int dy = interpolatedBones[1];

        // The products are shifted right 16, so sin and cos are used as fractions scaled by 65536.
        int rotZ = cos * dz - sin * dx >> 16;
        int rotX = sin * dz + cos * dx >> 16;

        // Project height and depth onto the screen's vertical axis
        int projY = 63162 * dy - 17479 * rotZ >> 16;

        originX += rotX;
        originY += projY;
        originZ += rotZ;

        // Rows +3, +4 and +5 hold screen x, screen y and depth. Vertex 0 is the root that the
        // other vertices are placed from.
        game.vertexData[this.vertexBase + 3][0] = originX;
        game.vertexData[this.vertexBase + 4][0] = originY;
        game.vertexData[this.vertexBase + 5][0] = originZ;

        for (int i = 1; i < game.vertexCount; i++) {
            // Each vertex is placed from its parent's position as just written, so a parent must
            // come before its children in vertex order. Otherwise the child reads the parent's
            // position from the previous call.
            int parentIdx = game.vertexData[this.vertexBase + 6][i];
            int parentX = game.vertexData[this.vertexBase + 3][parentIdx];
            int parentY = game.vertexData[this.vertexBase + 4][parentIdx];
            int parentZ = game.vertexData[this.vertexBase + 5][parentIdx];

            dx = -(interpolatedBones[i * 3 + 0] * scale) >> 16;
            dy = interpolatedBones[i * 3 + 1] * scale >> 16;
            dz = interpolatedBones[i * 3 + 2] * scale >> 16;

            rotZ = cos * dz - sin * dx >> 16;
            rotX = sin * dz + cos * dx >> 16;

            projY = 63162 * dy - 17479 * rotZ >> 16;

            parentX += rotX;
            parentY += projY;
            parentZ += rotZ;

            game.vertexData[this.vertexBase + 3][i] = parentX;
            game.vertexData[this.vertexBase + 4][i] = parentY;
            game.vertexData[this.vertexBase + 5][i] = parentZ;
        }

        // The static camera point takes x from vertex 4 and y from vertex 3; GameObject.render
        // anchors flag-16 objects to it.
        GameBase.cameraX = game.vertexData[this.vertexBase + 3][4];
        GameBase.cameraY = game.vertexData[this.vertexBase + 4][3];

        // Bubble sort bones by depth
        boolean needSort = true;
        int passCount = 0;
        // Sorting puts larger depth values first, so they draw first in paint. Each pass bubbles
        // the smallest remaining depth to the end, so passCount shrinks the scanned range. Entries
        // from drawOrderCount onward are never moved.
        while (needSort) {
            needSort = false;
            for (int idx = 1; idx < game.drawOrderCount - passCount; idx++) {
                // The lower byte is the sort key even for group entries, so a group sorts by the
                // depth of that vertex.
                if (game.vertexData[this.vertexBase + 5][boneOrder[idx - 1] & 255] < game.vertexData[this.vertexBase + 5][boneOrder[idx] & 255]) {
                    needSort = true;
                    int swapIdx = boneOrder[idx - 1];
                    boneOrder[idx - 1] = boneOrder[idx];
                    boneOrder[idx] = swapIdx;
                }
            }
            passCount++;
        }
    }

    /**
     * animTime is 16.16: the upper part is compared with the time byte of each 3-byte key entry,
     * and the lower part is the fraction between keys. Results are halved before they are used.
     */
    public final void interpolatePose(int animTime, int[] interpolatedBones) {
        int prevKey = 0;
        int nextKey = 0;
        int keyTime = animTime >> 16;

        int index = game.animOffsets[this.clipIndex];
        int frameCount = game.animData[index];
        int posIdx = index + 1;

        int idx = 0;
        // The loop stops at the first key whose time is at or past keyTime, which leaves prevKey
        // and nextKey as the bracketing pair. An exact match makes both the same key, and a
        // keyTime before the first key gives key 0 twice.
        for (idx = 0; idx < frameCount; idx++) {
            prevKey = nextKey;
            nextKey = idx;

            if ((game.animData[posIdx + idx * 3] & 255) == keyTime) {
                prevKey = nextKey;
                break;
            }

            if ((game.animData[posIdx + idx * 3] & 255) > keyTime) {
                break;
            }
        }

        int timeA = game.animData[posIdx + prevKey * 3] & 255;
        int timeD = (game.animData[posIdx + nextKey * 3] & 255) - timeA;

        // Past the last key both ends clamp to the last key, so the pose holds; the delta between
        // two identical poses is then 0.
        if (idx == frameCount) {
            nextKey = prevKey = frameCount - 1;
        }

        if (timeD == 0) {
            int[] frameAPose = this.getPose(this.clipIndex, prevKey, -1);
            for (int i = 0; i < game.vertexCount * 3; i++) {
                interpolatedBones[i] = frameAPose[i] >> 1;
            }
        } else {
            int[] frameAPose = this.getPose(this.clipIndex, prevKey, nextKey);
            int[] frameBPose = this.getPose(this.clipIndex, nextKey, prevKey);

            // Example: with keys at times 0, 10 and 20 and animTime 15<<16, keys 1 and 2 bracket
            // the time. timeA is 10, timeD is 10, and progress is (5<<16)/10 = 32768, which is
            // halfway.
            int progress = (animTime - (timeA << 16)) / timeD;

            for (int i = 0; i < game.vertexCount * 3; i += 3) {
                int startX = frameAPose[i + 0];
                int startY = frameAPose[i + 1];
                int startZ = frameAPose[i + 2];

                int deltaX = frameBPose[i + 0] - startX;
                int deltaY = frameBPose[i + 1] - startY;
                int deltaZ = frameBPose[i + 2] - startZ;

                // Adding 32767 before the shift rounds the step. Because + binds tighter than >>,
                // the start plus the step is halved as a whole, matching the single-key branch.
                interpolatedBones[i + 0] = startX + ((deltaX * progress + 32767) >> 16) >> 1;
                interpolatedBones[i + 1] = startY + ((deltaY * progress + 32767) >> 16) >> 1;
                interpolatedBones[i + 2] = startZ + ((deltaZ * progress + 32767) >> 16) >> 1;
            }
        }
    }

    /**
     * If the hint sits in poseA, the new pose goes into poseB; otherwise poseA
     * is overwritten. The returned array is shared, and later calls may change it.
     */
    public final int[] getPose(int clip, int frame, int otherFrame) {
        int[] pose = null;

        // A slot counts as a hit only when both clip and frame match, so changing clipIndex forces
        // recalculation.
        if (this.poseAClip == clip && this.poseAFrame == frame) {
            pose = this.poseA;
        } else if (this.poseBClip == clip && this.poseBFrame == frame) {
            pose = this.poseB;
        } else if (this.poseAClip == clip && this.poseAFrame == otherFrame) {
            calculatePose(frame, clip, this.poseB);
            pose = this.poseB;
            this.poseBClip = clip;
            this.poseBFrame = frame;
        } else {
            calculatePose(frame, clip, this.poseA);
            pose = this.poseA;
            this.poseAClip = clip;
            this.poseAFrame = frame;
        }

        return pose;
    }

    /**
     * Replays frames 0..frame in order because each frame stores deltas on the one before, so
     * cost grows with the index. An index out of range is clamped.
     */
    public static void calculatePose(int frame, int clip, int[] outPose) {
        // animOffsets gives the clip's start in animData. Its first byte is the key count,
        // followed by 3 bytes per key: a time and a two-byte data offset.
        int index = game.animOffsets[clip];
        int frameCount = game.animData[index];
        int posIdx = index + 1;

        if (frame < 0) {
            frame = 0;
        }
        if (frame > frameCount - 1) {
            frame = frameCount - 1;
        }

        if (outPose == null) {
            outPose = new int[game.vertexCount * 3];
        }

        for (int i = 0; i < game.vertexCount * 3; i += 3) {
            outPose[i + 0] = 0;
            outPose[i + 1] = 0;
            outPose[i + 2] = 0;
        }

        for (int frameIdx = 0; frameIdx <= frame; frameIdx++) {
            int framePos = (game.animData[posIdx + frameIdx * 3 + 1] & 255) << 8
                         | (game.animData[posIdx + frameIdx * 3 + 2] & 255);
            // The data offset is relative to the clip's start, which is posIdx - 1.
            index = framePos + (posIdx - 1);
            int boneIdx = 0;

            // Each frame is a byte stream ended by -1. A byte with its top two bits clear starts a
            // 4-byte delta for the current bone. A byte with the top bit set and bit 6 clear moves
            // the bone cursor to its low 6 bits. A byte with bits 6 and 7 both set starts a key
            // pose.
            while (game.animData[index] != -1) {
                if ((game.animData[index] & 192) == 0) {
                    // Packed word: three 10-bit offsets biased by 512
                    int poseData = (game.animData[index++] & 255) << 8
                                | game.animData[index++] & 255;
                    poseData = poseData << 8 | game.animData[index++] & 255;
                    poseData = poseData << 8 | game.animData[index++] & 255;

                    // Example: a field of 515 adds 3, a field of 509 adds -3, and 512 leaves the
                    // bone unchanged.
                    outPose[boneIdx * 3 + 0] += ((poseData >> 20) & 1023) - 512;
                    outPose[boneIdx * 3 + 1] += ((poseData >> 10) & 1023) - 512;
                    outPose[boneIdx * 3 + 2] += (poseData & 1023) - 512;
                    boneIdx++;
                } else if ((game.animData[index] & 64) == 0) {
                    // Bones skipped this way keep the values built up by earlier frames.
                    boneIdx = game.animData[index++] & 63;
                } else {
                    // Replace the whole pose with a stored key pose
                    int keyPose = game.animData[++index] & 255;
                    // Key poses take vertexCount*4 bytes each. They are assigned rather than
                    // added, and they end the frame.
                    int ix = keyPose * (game.vertexCount * 4);

                    for (int i = 0; i < game.vertexCount; i++) {
                        int poseData = (game.keyPoses[ix++] & 255) << 8
                                    | game.keyPoses[ix++] & 255;
                        poseData = poseData << 8 | game.keyPoses[ix++] & 255;
                        poseData = poseData << 8 | game.keyPoses[ix++] & 255;

                        outPose[i * 3 + 0] = ((poseData >> 20) & 1023) - 512;
                        outPose[i * 3 + 1] = ((poseData >> 10) & 1023) - 512;
                        outPose[i * 3 + 2] = (poseData & 1023) - 512;
                    }
                    break;
                }
            }
        }
    }

    /**
     * partY is the vertex's screen y minus its scaled radius, which is the top edge of its circle.
     */
    public final void updatePartPoint(int vtxIdx) {
        int x = game.vertexData[this.vertexBase + 3][vtxIdx];
        int y = game.vertexData[this.vertexBase + 4][vtxIdx];
        int z = game.vertexData[this.vertexBase + 7][vtxIdx] * this.scale >> 16;
        this.partX = x;
        this.partY = y - z;
    }

    /**
     * The casts to short keep only the low 16 bits of the screen position.
     */
    public final void placeObjectAtVertex(int vtxIdx, int group, int index) {
        EntityManager.objects[group][index].drawX = (short)game.vertexData[this.vertexBase + 3][vtxIdx];
        EntityManager.objects[group][index].drawY = (short)game.vertexData[this.vertexBase + 4][vtxIdx];
    }

    /**
     * Works like updatePartPoint but is fixed to vertex 2 and stores the result in topX and topY.
     */
    public final void updateTopPoint() {
        int x = game.vertexData[this.vertexBase + 3][2];
        int y = game.vertexData[this.vertexBase + 4][2];
        int z = game.vertexData[this.vertexBase + 7][2] * this.scale >> 16;
        this.topX = x;
        this.topY = y - z;
    }

    /**
     * Must run before paint or transformBones. boneOrder is a copy so the depth sort never
     * reorders drawOrder, and it takes drawOrder's full length because group lists are read from
     * the same array.
     */
    public final void initModel() {
        this.poseA = new int[game.vertexCount * 3];
        this.poseB = new int[game.vertexCount * 3];

        this.boneOrder = new int[game.drawOrder.length];
        for (int i = 0; i < game.drawOrder.length; i++) {
            this.boneOrder[i] = game.drawOrder[i];
        }
    }
}
