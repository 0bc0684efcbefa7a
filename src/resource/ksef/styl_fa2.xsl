<?xml version="1.0" encoding="UTF-8"?>
<!-- Arkusz XSLT 1.0 dla KsefRenderer: faktura KSeF FA(2) jako HTML (ten sam układ co styl.xsl).
     Elementy są wybierane po local-name(), więc arkusz działa dla FA(2) i FA(3).
     </head> i </body> muszą zostać małymi literami — KsefRenderer i InvoiceView
     wstawiają przed nimi swoje style i sekcje (QR, dane wewnętrzne). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:variable name="fa" select="/*/*[local-name()='Fa']"/>
  <xsl:variable name="waluta" select="$fa/*[local-name()='KodWaluty']"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Faktura <xsl:value-of select="$fa/*[local-name()='P_2']"/></title>
        <style>
          body { font-family: Arial, sans-serif; font-size: 12px; color: #1a1a1a; }
          table { border-collapse: collapse; width: 100%; margin: 4px 0; }
          td, th { border: 1px solid #c8ccd4; padding: 3px 6px; vertical-align: top; }
          th { background: #eef1f6; text-align: left; }
          td.kw { text-align: right; }
          h2 { font-size: 14px; margin: 12px 0 4px 0; }
        </style>
      </head>
      <body>
        <p>Krajowy System e-Faktur</p>
        <h1>Faktura <xsl:value-of select="$fa/*[local-name()='RodzajFaktury']"/>
          nr <xsl:value-of select="$fa/*[local-name()='P_2']"/></h1>
        <p>Data wystawienia: <b><xsl:value-of select="$fa/*[local-name()='P_1']"/></b>
          <xsl:if test="$fa/*[local-name()='P_1M']">, miejsce: <xsl:value-of select="$fa/*[local-name()='P_1M']"/></xsl:if>
          <xsl:if test="$fa/*[local-name()='P_6']"><br/>Data dostawy/wykonania usługi: <xsl:value-of select="$fa/*[local-name()='P_6']"/></xsl:if></p>
        <table>
          <tr><th>Sprzedawca</th><th>Nabywca</th></tr>
          <tr>
            <td><xsl:apply-templates select="/*/*[local-name()='Podmiot1']"/></td>
            <td><xsl:apply-templates select="/*/*[local-name()='Podmiot2']"/></td>
          </tr>
        </table>
        <xsl:for-each select="/*/*[local-name()='Podmiot3']">
          <h2>Podmiot trzeci (rola <xsl:value-of select="*[local-name()='Rola']"/>)</h2>
          <xsl:apply-templates select="."/>
        </xsl:for-each>

        <h2>Pozycje</h2>
        <table>
          <tr><th>Lp.</th><th>Nazwa</th><th>J.m.</th><th>Ilość</th><th>Cena netto</th><th>Wartość netto</th><th>Stawka VAT</th></tr>
          <xsl:for-each select="$fa/*[local-name()='FaWiersz']">
            <tr>
              <td><xsl:value-of select="*[local-name()='NrWierszaFa']"/></td>
              <td><xsl:value-of select="*[local-name()='P_7']"/></td>
              <td><xsl:value-of select="*[local-name()='P_8A']"/></td>
              <td class="kw"><xsl:value-of select="*[local-name()='P_8B']"/></td>
              <td class="kw"><xsl:value-of select="*[local-name()='P_9A']"/></td>
              <td class="kw"><xsl:value-of select="*[local-name()='P_11']"/></td>
              <td><xsl:value-of select="*[local-name()='P_12']"/></td>
            </tr>
          </xsl:for-each>
        </table>

        <h2>Podsumowanie VAT</h2>
        <table>
          <tr><th>Pole</th><th>Kwota (<xsl:value-of select="$waluta"/>)</th></tr>
          <xsl:for-each select="$fa/*[starts-with(local-name(), 'P_13_') or starts-with(local-name(), 'P_14_')]">
            <tr>
              <td><xsl:choose><xsl:when test="starts-with(local-name(), 'P_13_')">Wartość netto</xsl:when><xsl:otherwise>Kwota VAT</xsl:otherwise></xsl:choose>
                (<xsl:value-of select="local-name()"/>)</td>
              <td class="kw"><xsl:value-of select="."/></td>
            </tr>
          </xsl:for-each>
        </table>
        <p>Kwota należności ogółem: <b><xsl:value-of select="$fa/*[local-name()='P_15']"/><xsl:text> </xsl:text><xsl:value-of select="$waluta"/></b></p>

        <xsl:for-each select="$fa/*[local-name()='Platnosc']">
          <h2>Płatność</h2>
          <table>
            <xsl:if test="*[local-name()='Zaplacono']='1'"><tr><td>Zapłacono</td><td><xsl:value-of select="*[local-name()='DataZaplaty']"/></td></tr></xsl:if>
            <xsl:for-each select="*[local-name()='TerminPlatnosci']"><tr><td>Termin płatności</td><td><xsl:value-of select="*[local-name()='Termin']"/></td></tr></xsl:for-each>
            <xsl:if test="*[local-name()='FormaPlatnosci']"><tr><td>Forma płatności</td><td><xsl:value-of select="*[local-name()='FormaPlatnosci']"/></td></tr></xsl:if>
            <xsl:for-each select="*[local-name()='RachunekBankowy']"><tr><td>Rachunek</td><td><xsl:value-of select="*[local-name()='NrRB']"/><xsl:text> </xsl:text><xsl:value-of select="*[local-name()='NazwaBanku']"/></td></tr></xsl:for-each>
          </table>
        </xsl:for-each>

        <xsl:for-each select="/*/*[local-name()='Stopka']">
          <h2>Stopka</h2>
          <p><xsl:value-of select=".//*[local-name()='StopkaFaktury']"/></p>
          <xsl:for-each select=".//*[local-name()='KRS' or local-name()='REGON' or local-name()='BDO']">
            <xsl:value-of select="local-name()"/>: <xsl:value-of select="."/><br/>
          </xsl:for-each>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <!-- Podmiot1 / Podmiot2 / Podmiot3: nazwa, NIP, adres -->
  <xsl:template match="*">
    <b><xsl:value-of select="*[local-name()='DaneIdentyfikacyjne']/*[local-name()='Nazwa']"/></b><br/>
    <xsl:if test="*[local-name()='DaneIdentyfikacyjne']/*[local-name()='NIP']">
      NIP: <xsl:value-of select="*[local-name()='DaneIdentyfikacyjne']/*[local-name()='NIP']"/><br/>
    </xsl:if>
    <xsl:value-of select="*[local-name()='Adres']/*[local-name()='AdresL1']"/><br/>
    <xsl:value-of select="*[local-name()='Adres']/*[local-name()='AdresL2']"/>
  </xsl:template>
</xsl:stylesheet>
