#!/bin/bash
# Makes with keytool the certificates for the SEFAZ stand-in (standin.sefaz.SefazNfce) and java-nfe.
# Nothing here is committed; setup or tests run this. All are test certificates, not ICP-Brasil.
#   <pasta>/ca.p12        test CA that signs the two below
#   <pasta>/a1.pfx        the company's A1 (PKCS12, password <senha>); CN "<razao>:<CNPJ>", from which
#                         java-nfe's CertificadoService reads the CNPJ
#   <pasta>/servidor.p12  the stand-in's TLS key for 127.0.0.1/localhost + the CA as trusted entry, which
#                         checks the client's A1 (start: -keystore <pasta>/servidor.p12 -senha <senha>)
#   <pasta>/cacert        truststore (PKCS12, password changeit) with the CA. java-nfe trusts only the
#                         class-path resource /cacert (java_certificado) unless ConfiguracoesNfe.setCacert
#                         is used: this file is copied into each <classpath-dir> given, which must come
#                         before java_certificado's jar on the class path (target/classes, target/test-classes).
# Usage: sefaz-certs.sh <pasta> <cnpj> [senha] [classpath-dir ...]
set -e
[ $# -ge 2 ] || { echo "uso: $0 <pasta> <cnpj> [senha] [classpath-dir ...]" >&2; exit 1; }
D=$1; CNPJ=$(echo "$2" | tr -cd 0-9); S=${3:-123456}; shift $(( $# >= 3 ? 3 : 2 ))
mkdir -p "$D"; cd "$D"; rm -f ca.p12 ca.crt a1.pfx servidor.p12 cacert ./*.csr ./*.crt
kt() { keytool -storetype PKCS12 -storepass "$S" -keypass "$S" -noprompt "$@"; }
kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=AC Teste SEFAZ Stand-in, O=Teste, C=BR" -ext bc:c
kt -exportcert -rfc -keystore ca.p12 -alias ca -file ca.crt
# assina(<keystore> <alias> <dname> <extensões...>): key pair signed by the CA, chain imported, CA entry removed
assina() {
  local ks=$1 al=$2 dn=$3; shift 3
  kt -genkeypair -keystore "$ks" -alias "$al" -keyalg RSA -keysize 2048 -validity 365 -dname "$dn"
  kt -certreq -keystore "$ks" -alias "$al" -file "$al.csr"
  kt -gencert -keystore ca.p12 -alias ca -infile "$al.csr" -outfile "$al.crt" -rfc -validity 365 "$@"
  kt -importcert -keystore "$ks" -alias ca -file ca.crt
  kt -importcert -keystore "$ks" -alias "$al" -file "$al.crt"
}
assina a1.pfx a1 "CN=EMPRESA TESTE:$CNPJ, OU=Certificado PJ A1, O=ICP-Brasil, C=BR" -ext ku:c=digitalSignature,keyEncipherment -ext eku=clientAuth
kt -delete -keystore a1.pfx -alias ca   # java-nfe takes the first alias: only the A1's key entry stays
assina servidor.p12 servidor "CN=127.0.0.1, O=SEFAZ Stand-in, C=BR" -ext san=ip:127.0.0.1,dns:localhost -ext eku=serverAuth
keytool -importcert -storetype PKCS12 -storepass changeit -noprompt -keystore cacert -alias ca -file ca.crt
rm -f ./*.csr a1.crt servidor.crt
for dir in "$@"; do mkdir -p "$dir"; cp cacert "$dir/"; done
