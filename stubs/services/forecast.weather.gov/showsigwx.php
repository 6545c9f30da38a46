<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>Hazardous Weather Conditions - Tampa FL</title></head>
<body style="font-family:sans-serif">
<h3>Hazardous Weather Conditions for Tampa FL</h3>
<ul><li>Heat Advisory</li><li>Rip Current Statement</li></ul>
<pre>
HEAT ADVISORY IN EFFECT FROM 10 AM THIS MORNING TO 7 PM EDT THIS EVENING

* WHAT...Heat index values up to 108 expected.
* WHERE...Coastal and Inland Hillsborough and Pinellas Counties.
* IMPACTS...Hot temperatures and high humidity may cause heat
  illnesses.

HIGH RIP CURRENT RISK THROUGH THIS EVENING

* WHAT...Dangerous rip currents expected.
* WHERE...Pinellas County beaches.
</pre>
<p>National Weather Service Tampa Bay Area, FL (sample page)</p>
</body></html>
