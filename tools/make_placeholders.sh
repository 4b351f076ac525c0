#!/bin/sh
# Regenerates placeholder art (src/main/res/drawable), the silent raw MP3 and the
# stand-in media server content (stubs/media). Run from the repository root.
# Needs: ImageMagick (convert), fonts-dejavu-core, espeak-ng, sox, lame.
set -eu
IM=/usr/bin/convert   # the real ImageMagick
D=src/main/res/drawable
mkdir -p "$D" src/main/res/raw stubs/media
png() { out=$1; shift; "$IM" "$@" -strip -define png:exclude-chunks=date,time "PNG32:$D/$out.png"; }

# Book images: 128x96, one filled rectangle, a different hue each (evenly spread round the wheel).
books="gensis moses levi nums duetro joshua judges ruth sam1 sam2 kings chron ezra nehamia ester job psalms
proverbs_ecclesiastes songs ishia jermiah lamenataion ezkial daniel hosea joel obadiah jonah micah nahum habkok
zephan taorah zecharia gospels paul james peter john"
n=$(echo $books | wc -w); i=0
for b in $books; do
  # hue i*360/n, value alternating 0.85/0.6 so neighbours differ in brightness too
  col=$(awk -v i=$i -v n=$n 'BEGIN{h=i*6/n; v=(i%2)?0.6:0.85; s=0.75; c=v*s; x=c*(1-((h%2)-1<0?1-(h%2):(h%2)-1));
    m=v-c; k=int(h); r=(k==0||k==5)?c:(k==1||k==4)?x:0; g=(k==1||k==2)?c:(k==0||k==3)?x:0; bl=(k==3||k==4)?c:(k==2||k==5)?x:0;
    printf "#%02X%02X%02X", (r+m)*255, (g+m)*255, (bl+m)*255}')
  png "$b" -size 128x96 xc:none -fill "$col" -draw "rectangle 8,8 119,87"
  i=$((i+1))
done

# Icons, 48x48 on transparent.
png notif             -size 48x48 xc:none -fill white   -draw "circle 24,24 24,4"
png completedprogress -size 48x48 xc:none -fill '#2E7D32' -draw "circle 24,24 24,4"
png progress_dark     -size 48x48 xc:none -fill '#CCCCCC' -draw "circle 24,24 24,4"
png erase             -size 48x48 xc:none -fill '#EEEEEE' -draw "rectangle 6,14 41,33"
F=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf
png ic_action_play  -size 48x48 xc:none -fill '#1B7F3A' -draw "rectangle 0,8 47,39" \
    -font $F -pointsize 14 -fill white -gravity center -annotate +0+0 Play
png ic_action_pause -size 48x48 xc:none -fill '#C62828' -draw "rectangle 0,8 47,39" \
    -font $F -pointsize 12 -fill white -gravity center -annotate +0+0 Pausa

# 1 second of silence as MP3.
T=$(mktemp -d)
sox -D -n -r 22050 -c 1 -b 16 "$T/s.wav" trim 0 1
lame --silent -m m -b 32 "$T/s.wav" src/main/res/raw/warner_tautz_off_broadway.mp3

# Spoken chapter stand-ins: stubs/media/<book>/<chapter>.mp3
say() { mkdir -p "stubs/media/$1"; espeak-ng -v es -s 170 -w "$T/t.wav" "$3"
        lame --silent -m m -b 32 --resample 22.05 "$T/t.wav" "stubs/media/$1/$2.mp3"; }
say 1 1 "Génesis, capítulo uno";  say 1 2 "Génesis, capítulo dos"
say 8 1 "Rut, capítulo uno";      say 8 2 "Rut, capítulo dos"
say 8 3 "Rut, capítulo tres";     say 8 4 "Rut, capítulo cuatro"
say 65 1 "Judas, capítulo uno"
rm -r "$T"
