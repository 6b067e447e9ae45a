package com.github.prinevo.moreskills.client.fx;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {

    // Each beam aura layer delegates to the shared smoke-band renderer with its own fixed band parameters.
    private static final class AtomicCast {

        private void renderBeamAuraLayer249(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 249, 1.135, 0.049, 3.769, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer250(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 250, 1.17, 0.052, 3.986, 0.45F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer251(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 251, 1.205, 0.055, 4.203, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer252(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 252, 1.24, 0.058, 4.42, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer253(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 253, 1.275, 0.061, 4.637, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer254(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 254, 1.31, 0.064, 4.854, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer255(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 255, 1.345, 0.016, 5.071, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer256(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 256, 1.38, 0.019, 5.288, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer257(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 257, 1.415, 0.022, 5.505, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer258(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 258, 1.45, 0.025, 5.722, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer259(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 259, 1.485, 0.028, 5.939, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer260(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 260, 1.52, 0.031, 6.156, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer261(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 261, 1.555, 0.034, 0.09, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer262(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 262, 1.59, 0.037, 0.307, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer263(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 263, 1.625, 0.04, 0.524, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer264(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 264, 1.66, 0.043, 0.741, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer265(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 265, 1.695, 0.046, 0.958, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer266(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 266, 1.73, 0.049, 1.175, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer267(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 267, 1.765, 0.052, 1.392, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer268(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 268, 1.8, 0.055, 1.609, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer269(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 269, 1.835, 0.058, 1.826, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer270(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 270, 0.82, 0.061, 2.043, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer271(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 271, 0.855, 0.064, 2.26, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer272(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 272, 0.89, 0.016, 2.477, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer273(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 273, 0.925, 0.019, 2.694, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer274(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 274, 0.96, 0.022, 2.911, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer275(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 275, 0.995, 0.025, 3.128, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer276(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 276, 1.03, 0.028, 3.345, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer277(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 277, 1.065, 0.031, 3.562, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer278(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 278, 1.1, 0.034, 3.779, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer279(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 279, 1.135, 0.037, 3.996, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer280(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 280, 1.17, 0.04, 4.213, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer281(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 281, 1.205, 0.043, 4.43, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer282(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 282, 1.24, 0.046, 4.647, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer283(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 283, 1.275, 0.049, 4.864, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer284(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 284, 1.31, 0.052, 5.081, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer285(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 285, 1.345, 0.055, 5.298, 0.45F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer286(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 286, 1.38, 0.058, 5.515, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer287(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 287, 1.415, 0.061, 5.732, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer288(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 288, 1.45, 0.064, 5.949, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer289(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 289, 1.485, 0.016, 6.166, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer290(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 290, 1.52, 0.019, 0.1, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer291(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 291, 1.555, 0.022, 0.317, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer292(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 292, 1.59, 0.025, 0.534, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer293(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 293, 1.625, 0.028, 0.751, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer294(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 294, 1.66, 0.031, 0.968, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer295(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 295, 1.695, 0.034, 1.185, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer296(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 296, 1.73, 0.037, 1.402, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer297(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 297, 1.765, 0.04, 1.619, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer298(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 298, 1.8, 0.043, 1.836, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer299(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 299, 1.835, 0.046, 2.053, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer300(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 300, 0.82, 0.049, 2.27, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer301(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 301, 0.855, 0.052, 2.487, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer302(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 302, 0.89, 0.055, 2.704, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer303(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 303, 0.925, 0.058, 2.921, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer304(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 304, 0.96, 0.061, 3.138, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer305(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 305, 0.995, 0.064, 3.355, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer306(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 306, 1.03, 0.016, 3.572, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer307(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 307, 1.065, 0.019, 3.789, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer308(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 308, 1.1, 0.022, 4.006, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer309(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 309, 1.135, 0.025, 4.223, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer310(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 310, 1.17, 0.028, 4.44, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer311(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 311, 1.205, 0.031, 4.657, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer312(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 312, 1.24, 0.034, 4.874, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer313(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 313, 1.275, 0.037, 5.091, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer314(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 314, 1.31, 0.04, 5.308, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer315(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 315, 1.345, 0.043, 5.525, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer316(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 316, 1.38, 0.046, 5.742, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer317(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 317, 1.415, 0.049, 5.959, 0.61F, 0.044F, 1.0F);
        }
    }
}
