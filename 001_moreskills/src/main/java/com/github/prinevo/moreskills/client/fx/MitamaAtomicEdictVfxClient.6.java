package com.github.prinevo.moreskills.client.fx;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {
    private static final class AtomicCast {

        private void renderBeamAuraLayer111(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 111, 1.555D, 0.043D, 5.238D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer112(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 112, 1.59D, 0.046D, 5.455D, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer113(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 113, 1.625D, 0.049D, 5.672D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer114(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 114, 1.66D, 0.052D, 5.889D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer115(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 115, 1.695D, 0.055D, 6.106D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer116(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 116, 1.73D, 0.058D, 0.04D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer117(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 117, 1.765D, 0.061D, 0.257D, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer118(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 118, 1.8D, 0.064D, 0.474D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer119(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 119, 1.835D, 0.016D, 0.691D, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer120(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 120, 0.82D, 0.019D, 0.908D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer121(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 121, 0.855D, 0.022D, 1.125D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer122(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 122, 0.89D, 0.025D, 1.342D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer123(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 123, 0.925D, 0.028D, 1.559D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer124(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 124, 0.96D, 0.031D, 1.776D, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer125(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 125, 0.995D, 0.034D, 1.993D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer126(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 126, 1.03D, 0.037D, 2.21D, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer127(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 127, 1.065D, 0.04D, 2.427D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer128(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 128, 1.1D, 0.043D, 2.644D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer129(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 129, 1.135D, 0.046D, 2.861D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer130(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 130, 1.17D, 0.049D, 3.078D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer131(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 131, 1.205D, 0.052D, 3.295D, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer132(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 132, 1.24D, 0.055D, 3.512D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer133(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 133, 1.275D, 0.058D, 3.729D, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer134(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 134, 1.31D, 0.061D, 3.946D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer135(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 135, 1.345D, 0.064D, 4.163D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer136(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 136, 1.38D, 0.016D, 4.38D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer137(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 137, 1.415D, 0.019D, 4.597D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer138(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 138, 1.45D, 0.022D, 4.814D, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer139(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 139, 1.485D, 0.025D, 5.031D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer140(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 140, 1.52D, 0.028D, 5.248D, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer141(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 141, 1.555D, 0.031D, 5.465D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer142(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 142, 1.59D, 0.034D, 5.682D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer143(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 143, 1.625D, 0.037D, 5.899D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer144(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 144, 1.66D, 0.04D, 6.116D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer145(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 145, 1.695D, 0.043D, 0.05D, 0.45F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer146(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 146, 1.73D, 0.046D, 0.267D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer147(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 147, 1.765D, 0.049D, 0.484D, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer148(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 148, 1.8D, 0.052D, 0.701D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer149(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 149, 1.835D, 0.055D, 0.918D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer150(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 150, 0.82D, 0.058D, 1.135D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer151(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 151, 0.855D, 0.061D, 1.352D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer152(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 152, 0.89D, 0.064D, 1.569D, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer153(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 153, 0.925D, 0.016D, 1.786D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer154(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 154, 0.96D, 0.019D, 2.003D, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer155(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 155, 0.995D, 0.022D, 2.22D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer156(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 156, 1.03D, 0.025D, 2.437D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer157(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 157, 1.065D, 0.028D, 2.654D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer158(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 158, 1.1D, 0.031D, 2.871D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer159(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 159, 1.135D, 0.034D, 3.088D, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer160(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 160, 1.17D, 0.037D, 3.305D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer161(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 161, 1.205D, 0.04D, 3.522D, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer162(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 162, 1.24D, 0.043D, 3.739D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer163(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 163, 1.275D, 0.046D, 3.956D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer164(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 164, 1.31D, 0.049D, 4.173D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer165(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 165, 1.345D, 0.052D, 4.39D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer166(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 166, 1.38D, 0.055D, 4.607D, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer167(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 167, 1.415D, 0.058D, 4.824D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer168(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 168, 1.45D, 0.061D, 5.041D, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer169(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 169, 1.485D, 0.064D, 5.258D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer170(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 170, 1.52D, 0.016D, 5.475D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer171(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 171, 1.555D, 0.019D, 5.692D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer172(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 172, 1.59D, 0.022D, 5.909D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer173(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 173, 1.625D, 0.025D, 6.126D, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer174(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 174, 1.66D, 0.028D, 0.06D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer175(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 175, 1.695D, 0.031D, 0.277D, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer176(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 176, 1.73D, 0.034D, 0.494D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer177(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 177, 1.765D, 0.037D, 0.711D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer178(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 178, 1.8D, 0.04D, 0.928D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer179(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 179, 1.835D, 0.043D, 1.145D, 0.77F, 0.068F, 1.0F);
        }

    }
}
