// Stand-in for the host game's MultiBufferSource (host not available): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {

    VertexConsumer m_6299_(RenderType renderType);

    /** The frame's buffer source; ending a batch flushes what was collected for that type. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() { };

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return DISCARD;
        }

        public void m_109912_(RenderType renderType) {
            // Nothing is collected by the stand-in, so there is nothing to flush.
        }
    }
}
