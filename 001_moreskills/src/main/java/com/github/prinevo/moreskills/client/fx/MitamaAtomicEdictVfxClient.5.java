package com.github.prinevo.moreskills.client.fx;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {
    private static final class AtomicCast {
        // Each aura layer forwards to the shared smoke band renderer with a fixed band index and tuning values.
        private void renderBeamAuraLayer42(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 42, 1.24D, 0.040D, 2.831D, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer43(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 43, 1.275D, 0.043D, 3.048D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer44(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 44, 1.31D, 0.046D, 3.265D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer45(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 45, 1.345D, 0.049D, 3.482D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer46(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 46, 1.38D, 0.052D, 3.699D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer47(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 47, 1.415D, 0.055D, 3.916D, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer48(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 48, 1.45D, 0.058D, 4.133D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer49(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 49, 1.485D, 0.061D, 4.350D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer50(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 50, 1.52D, 0.064D, 4.567D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer51(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 51, 1.555D, 0.016D, 4.784D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer52(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 52, 1.59D, 0.019D, 5.001D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer53(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 53, 1.625D, 0.022D, 5.218D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer54(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 54, 1.66D, 0.025D, 5.435D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer55(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 55, 1.695D, 0.028D, 5.652D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer56(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 56, 1.73D, 0.031D, 5.869D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer57(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 57, 1.765D, 0.034D, 6.086D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer58(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 58, 1.80D, 0.037D, 0.020D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer59(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 59, 1.835D, 0.040D, 0.237D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer60(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 60, 0.82D, 0.043D, 0.454D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer61(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 61, 0.855D, 0.046D, 0.671D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer62(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 62, 0.89D, 0.049D, 0.888D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer63(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 63, 0.925D, 0.052D, 1.105D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer64(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 64, 0.96D, 0.055D, 1.322D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer65(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 65, 0.995D, 0.058D, 1.539D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer66(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 66, 1.03D, 0.061D, 1.756D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer67(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 67, 1.065D, 0.064D, 1.973D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer68(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 68, 1.10D, 0.016D, 2.190D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer69(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 69, 1.135D, 0.019D, 2.407D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer70(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 70, 1.17D, 0.022D, 2.624D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer71(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 71, 1.205D, 0.025D, 2.841D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer72(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 72, 1.24D, 0.028D, 3.058D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer73(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 73, 1.275D, 0.031D, 3.275D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer74(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 74, 1.31D, 0.034D, 3.492D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer75(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 75, 1.345D, 0.037D, 3.709D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer76(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 76, 1.38D, 0.040D, 3.926D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer77(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 77, 1.415D, 0.043D, 4.143D, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer78(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 78, 1.45D, 0.046D, 4.360D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer79(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 79, 1.485D, 0.049D, 4.577D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer80(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 80, 1.52D, 0.052D, 4.794D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer81(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 81, 1.555D, 0.055D, 5.011D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer82(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 82, 1.59D, 0.058D, 5.228D, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer83(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 83, 1.625D, 0.061D, 5.445D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer84(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 84, 1.66D, 0.064D, 5.662D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer85(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 85, 1.695D, 0.016D, 5.879D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer86(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 86, 1.73D, 0.019D, 6.096D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer87(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 87, 1.765D, 0.022D, 0.030D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer88(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 88, 1.80D, 0.025D, 0.247D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer89(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 89, 1.835D, 0.028D, 0.464D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer90(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 90, 0.82D, 0.031D, 0.681D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer91(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 91, 0.855D, 0.034D, 0.898D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer92(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 92, 0.89D, 0.037D, 1.115D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer93(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 93, 0.925D, 0.040D, 1.332D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer94(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 94, 0.96D, 0.043D, 1.549D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer95(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 95, 0.995D, 0.046D, 1.766D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer96(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 96, 1.03D, 0.049D, 1.983D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer97(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 97, 1.065D, 0.052D, 2.200D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer98(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 98, 1.10D, 0.055D, 2.417D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer99(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 99, 1.135D, 0.058D, 2.634D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer100(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 100, 1.17D, 0.061D, 2.851D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer101(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 101, 1.205D, 0.064D, 3.068D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer102(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 102, 1.24D, 0.016D, 3.285D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer103(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 103, 1.275D, 0.019D, 3.502D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer104(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 104, 1.31D, 0.022D, 3.719D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer105(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 105, 1.345D, 0.025D, 3.936D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer106(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 106, 1.38D, 0.028D, 4.153D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer107(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 107, 1.415D, 0.031D, 4.370D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer108(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 108, 1.45D, 0.034D, 4.587D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer109(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 109, 1.485D, 0.037D, 4.804D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer110(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 110, 1.52D, 0.040D, 5.021D, 0.45F, 0.080F, 1.0F);
        }

    }
}
