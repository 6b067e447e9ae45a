package com.github.prinevo.moreskills.client.fx;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {

    /**
     * Draws the outer layers of the beam aura, one small method per layer, each delegating
     * to the shared smoke band renderer with its own band index, scale, speed, twist and colour bias.
     */
    private static final class AtomicCast {
        private void renderBeamAuraLayer180(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 180, 0.82D, 0.046D, 1.362D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer181(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 181, 0.855D, 0.049D, 1.579D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer182(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 182, 0.89D, 0.052D, 1.796D, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer183(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 183, 0.925D, 0.055D, 2.013D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer184(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 184, 0.960D, 0.058D, 2.230D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer185(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 185, 0.995D, 0.061D, 2.447D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer186(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 186, 1.030D, 0.064D, 2.664D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer187(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 187, 1.065D, 0.016D, 2.881D, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer188(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 188, 1.100D, 0.019D, 3.098D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer189(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 189, 1.135D, 0.022D, 3.315D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer190(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 190, 1.170D, 0.025D, 3.532D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer191(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 191, 1.205D, 0.028D, 3.749D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer192(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 192, 1.240D, 0.031D, 3.966D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer193(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 193, 1.275D, 0.034D, 4.183D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer194(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 194, 1.310D, 0.037D, 4.400D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer195(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 195, 1.345D, 0.040D, 4.617D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer196(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 196, 1.380D, 0.043D, 4.834D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer197(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 197, 1.415D, 0.046D, 5.051D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer198(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 198, 1.450D, 0.049D, 5.268D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer199(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 199, 1.485D, 0.052D, 5.485D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer200(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 200, 1.520D, 0.055D, 5.702D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer201(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 201, 1.555D, 0.058D, 5.919D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer202(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 202, 1.590D, 0.061D, 6.136D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer203(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 203, 1.625D, 0.064D, 0.070D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer204(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 204, 1.660D, 0.016D, 0.287D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer205(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 205, 1.695D, 0.019D, 0.504D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer206(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 206, 1.730D, 0.022D, 0.721D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer207(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 207, 1.765D, 0.025D, 0.938D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer208(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 208, 1.800D, 0.028D, 1.155D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer209(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 209, 1.835D, 0.031D, 1.372D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer210(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 210, 0.820D, 0.034D, 1.589D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer211(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 211, 0.855D, 0.037D, 1.806D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer212(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 212, 0.890D, 0.040D, 2.023D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer213(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 213, 0.925D, 0.043D, 2.240D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer214(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 214, 0.960D, 0.046D, 2.457D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer215(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 215, 0.995D, 0.049D, 2.674D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer216(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 216, 1.030D, 0.052D, 2.891D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer217(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 217, 1.065D, 0.055D, 3.108D, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer218(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 218, 1.100D, 0.058D, 3.325D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer219(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 219, 1.135D, 0.061D, 3.542D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer220(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 220, 1.170D, 0.064D, 3.759D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer221(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 221, 1.205D, 0.016D, 3.976D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer222(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 222, 1.240D, 0.019D, 4.193D, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer223(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 223, 1.275D, 0.022D, 4.410D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer224(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 224, 1.310D, 0.025D, 4.627D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer225(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 225, 1.345D, 0.028D, 4.844D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer226(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 226, 1.380D, 0.031D, 5.061D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer227(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 227, 1.415D, 0.034D, 5.278D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer228(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 228, 1.450D, 0.037D, 5.495D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer229(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 229, 1.485D, 0.040D, 5.712D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer230(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 230, 1.520D, 0.043D, 5.929D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer231(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 231, 1.555D, 0.046D, 6.146D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer232(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 232, 1.590D, 0.049D, 0.080D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer233(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 233, 1.625D, 0.052D, 0.297D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer234(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 234, 1.660D, 0.055D, 0.514D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer235(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 235, 1.695D, 0.058D, 0.731D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer236(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 236, 1.730D, 0.061D, 0.948D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer237(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 237, 1.765D, 0.064D, 1.165D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer238(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 238, 1.800D, 0.016D, 1.382D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer239(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 239, 1.835D, 0.019D, 1.599D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer240(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 240, 0.820D, 0.022D, 1.816D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer241(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 241, 0.855D, 0.025D, 2.033D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer242(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 242, 0.890D, 0.028D, 2.250D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer243(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 243, 0.925D, 0.031D, 2.467D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer244(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 244, 0.960D, 0.034D, 2.684D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer245(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 245, 0.995D, 0.037D, 2.901D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer246(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 246, 1.030D, 0.040D, 3.118D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer247(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 247, 1.065D, 0.043D, 3.335D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer248(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 248, 1.100D, 0.046D, 3.552D, 0.69F, 0.056F, 1.0F);
        }
    }
}
